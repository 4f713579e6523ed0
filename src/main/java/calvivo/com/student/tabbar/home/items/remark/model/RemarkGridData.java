/*
 * Builds one serializable class-enrolment record from a map of string values, turning numeric
 * fields into ints and putting a default in place of any missing key. The unread remark count is
 * not read from the map but passed in separately by the caller.
 */
package calvivo.com.student.tabbar.home.items.remark.model;

import java.io.Serializable;
import java.util.Map;

public class RemarkGridData implements Serializable {
    public int subjectLevelId;
    public int classRoomId;
    public String teacherName;
    public int leftLessonCount;
    public String className;
    public int subjectId;
    public int lessonCount;
    public int studentClassId;
    public int classId;
    public int teacherId;
    public String balance;
    public String classRoomName;
    public int classType;
    public String subjectName;
    public String subjectLevelName;
    public int unReadCount;     //获取未读评语条数的Model

    /**
     * Missing number keys become 0 and missing text keys become "". The num argument goes straight
     * into unReadCount.
     */
    public RemarkGridData(Map<String, String> data, int num){
        //获取未读评语条数的Model
        subjectLevelId = getInt(data, "subjectLevelId", 0);
        classRoomId = getInt(data, "classRoomId", 0);
        teacherName = getString(data, "teacherName", "");
        leftLessonCount = getInt(data, "leftLessonCount", 0);
        className = getString(data, "className", "");
        subjectId = getInt(data, "subjectId", 0);
        lessonCount = getInt(data, "lessonCount", 0);
        studentClassId = getInt(data, "studentClassId", 0);
        classId = getInt(data, "classId", 0);
        teacherId = getInt(data, "teacherId", 0);
        balance = getString(data, "balance", "");
        classRoomName = getString(data, "classRoomName", "");
        classType = getInt(data, "classType", 0);
        subjectName = getString(data, "subjectName", "");
        subjectLevelName = getString(data, "subjectLevelName", "");
        unReadCount = num;
    }

    /**
     * A missing key returns the given default. A present value is parsed with Integer.parseInt, so
     * text such as "12" gives 12, while a non-numeric value throws NumberFormatException out of
     * the constructor.
     */
    private int getInt(Map<String, String> data, String key, int num){
        //Interger类型数据的解析
        String str = data.get(key);
        if (data.get(key) != null) {
            num = Integer.parseInt(str);
        }
        return num;
    }

    /**
     * A present value is returned unchanged, including an empty string, so the default is used
     * only when the key is absent or mapped to null.
     */
    private String getString(Map<String, String> data, String key, String defaultV){
        //String类型数据的解析
        String str = data.get(key);
        if (data.get(key) != null) {
            return str;
        }
        return defaultV;
    }
}
