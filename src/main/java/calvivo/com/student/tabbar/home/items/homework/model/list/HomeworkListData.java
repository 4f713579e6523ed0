package calvivo.com.student.tabbar.home.items.homework.model.list;

import java.io.Serializable;
import java.util.Map;

/**
 * One homework in the list, built from a row of the homework list reply. It is passed to the
 * content screen as the "TransferData" extra. Text fields default to null, as in RemarkListData;
 * images stays the comma-separated string of the reply.
 */
public class HomeworkListData implements Serializable {
    public String className;
    public String subjectName;
    public String subjectLevelName;
    public String teacherName;
    public String content;
    public String createTime;
    public String images;
    public int isRead;
    public int homeworkId;
    public int studentHomeworkId;

    public HomeworkListData(Map<String, String> data) {
        className = getString(data, "className", null);
        subjectName = getString(data, "subjectName", null);
        subjectLevelName = getString(data, "subjectLevelName", null);
        teacherName = getString(data, "teacherName", null);
        content = getString(data, "content", null);
        createTime = getString(data, "createTime", null);
        images = getString(data, "images", null);
        isRead = getInt(data, "isRead", 0);
        homeworkId = getInt(data, "homeworkId", 0);
        studentHomeworkId = getInt(data, "studentHomeworkId", 0);
    }

    private int getInt(Map<String, String> data, String key, int d) {
        String str = data.get(key);
        if (data.get(key) != null) {
            d = Integer.parseInt(str);
        }
        return d;
    }

    private String getString(Map<String, String> data, String key, String defaultV) {
        String str = data.get(key);
        if (data.get(key) != null) {
            return str;
        }
        return defaultV;
    }
}
