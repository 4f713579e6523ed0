package calvivo.com.student.tabbar.home.items.homework.model.list;

import code.common.other.GlobalCode;

import java.io.Serializable;
import java.util.Map;

/**
 * One homework in the list, built from a row of the homework list reply. It is passed to the
 * content screen as the "TransferData" extra. Text fields default to null, numbers to 0;
 * images stays the comma-separated string of the reply.
 */
public class HomeworkListData implements Serializable {
    public String className;
    public String subjectName;
    public String subjectLevelName;
    public String teacherName;
    public String content;
    public String createTime;
    /**
     * Kept as the raw comma-separated string, or null when the reply has no images key; split it
     * only after a null check.
     */
    public String images;
    public int isRead;
    public int homeworkId;
    public int studentHomeworkId;

    /**
     * Each key is read on its own, so a row missing some keys still builds; its ids then read 0.
     */
    public HomeworkListData(Map<String, String> data) {
        className = GlobalCode.mapToString(data, "className", null);
        subjectName = GlobalCode.mapToString(data, "subjectName", null);
        subjectLevelName = GlobalCode.mapToString(data, "subjectLevelName", null);
        teacherName = GlobalCode.mapToString(data, "teacherName", null);
        content = GlobalCode.mapToString(data, "content", null);
        createTime = GlobalCode.mapToString(data, "createTime", null);
        images = GlobalCode.mapToString(data, "images", null);
        isRead = GlobalCode.mapToInt(data, "isRead", 0);
        homeworkId = GlobalCode.mapToInt(data, "homeworkId", 0);
        studentHomeworkId = GlobalCode.mapToInt(data, "studentHomeworkId", 0);
    }
}
