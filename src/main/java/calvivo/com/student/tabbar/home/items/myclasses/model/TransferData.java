/*
 * Builds a serializable class record from a map of string values, converting each known key to an
 * int or string field. Missing keys fall back to 0 for numbers and an empty string for text.
 * validDate is the exception: it stays null when absent and otherwise is shortened from a
 * date-time pattern to a date-only pattern. The two private helpers do the lookup and the fallback
 * for every scalar field.
 */
package calvivo.com.student.tabbar.home.items.myclasses.model;

import code.common.other.GlobalCode;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 班级数据模型
 */
public class TransferData implements Serializable {

    /**
     * Any numeric key that is present must hold plain integer text, because getInt parses it
     * directly: "12" gives 12, while "12.0" or "" throws NumberFormatException out of the
     * constructor.
     */
    public TransferData(Map<String,String> map) {
        this.subjectLevelId = getInt(map,"subjectLevelId", 0);
        this.classRoomId = getInt(map,"classRoomId", 0);
        this.teacherName = getString(map,"teacherName", "");
        this.leftLessonCount = getInt(map,"leftLessonCount", 0);
        this.className = getString(map,"className", "");
        this.subjectId = getInt(map,"subjectId", 0);
        this.lessonCount = getInt(map,"lessonCount", 0);
        this.studentClassId = getInt(map,"studentClassId", 0);
        this.classId = getInt(map,"classId", 0);
        this.teacherId = getInt(map,"teacherId", 0);
        this.balance = getString(map,"balance", "");
        this.classRoomName = getString(map,"classRoomName", "");
        this.classType = getInt(map,"classType", 0);
        this.subjectName = getString(map,"subjectName", "");
        this.subjectLevelName = getString(map,"subjectLevelName", "");

        // subClassList is read through GlobalCode.mapToArray with a null default, not through the
        // local helpers.
        this.subClassList = GlobalCode.mapToArray(map, "subClassList", null);

        this.hideStudentAppLessonCount = getInt(map,"hideStudentAppLessonCount", 0);

        // The date is reformatted only when the key is present, from yyyy-MM-dd HH:mm:ss to
        // yyyy-MM-dd, so an absent validDate stays null rather than empty.
        this.validDate = GlobalCode.mapToString(map, "validDate",null);
        if (this.validDate != null) {
            this.validDate = GlobalCode.formatDate(this.validDate,"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd");
        }
    }

    /**
     * Returns the parsed value when the key maps to a non-null string and the fallback otherwise;
     * parse failures are not caught here.
     */
    private int getInt(Map<String, String> map, String key, int fallback) {
    	 String intString = map.get(key);
         if (map.get(key) != null) {
             return Integer.parseInt(intString);
         }else {
             return fallback;
         }
    }

    private String getString(Map<String, String> map, String key, String fallback) {
        String str = map.get(key);
        if (map.get(key) != null) {
            return str;
        }else {
            return fallback;
        }
    }


    public int classRoomId;                     //教室id

    public String className;                    //班级名称

    public int studentClassId;                  //student_class主键（报读关系）

    public int classId;                         //班级id

    public int teacherId;                       //教师id

    public String teacherName;                  //老师名称

    public String classRoomName;                //教室名称

    public int classType;                       //班级类型

    public String subjectName;                  //科目名称

    public int subjectId;                       //科目id

    public int subjectLevelId;                  //subject_level主键

    public String subjectLevelName;             //level名称

    public int lessonCount;                     //总课时数

    public int leftLessonCount;                 //剩余课时

    public String balance;                      //余额

    public List<Map> subClassList;                   //班级里的班级列表

    public int hideStudentAppLessonCount;       //班级相关学生端是否隐藏报课记录

    public String validDate;                    //班级结束时间
}
