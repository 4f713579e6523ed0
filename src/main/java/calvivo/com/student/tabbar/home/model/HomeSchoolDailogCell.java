/*
 * Row model for the school picker list; each constructor fixes the type, and the type decides
 * which field is read: studentName for name rows, map for school rows, and nothing for spacer
 * rows.
 */
package calvivo.com.student.tabbar.home.model;

import java.util.Map;

public class HomeSchoolDailogCell {

    /**
     * These values double as adapter view types, so they must stay within 0 to 2.
     */
    public static final int kTYPE_NAME = 0;
    public static final int kTYPE_SCHOOL = 1;
    public static final int kTYPE_SPACE = 2;

    public int type;
    public String studentName;
    public Map<String,String> map;

    public HomeSchoolDailogCell() {
        type = kTYPE_SPACE;
    }

    public HomeSchoolDailogCell(String name) {
        studentName = name;
        type = kTYPE_NAME;
    }

    public HomeSchoolDailogCell(Map<String,String> m) {
        map = m;
        type = kTYPE_SCHOOL;
    }
}
