package calvivo.com.student.tabbar.home.items.homework.model;

import java.io.Serializable;

/**
 * One class or subject course on the homework screens, as RemarkGridData is on the remark
 * screens: HomeworkListActivity receives it as the "TransferData" extra. classType 1 is a subject
 * course (subjectLevelId, title subjectName+subjectLevelName), otherwise a class (classId,
 * className); unReadCount is the number of unread homework.
 */
public class HomeworkGridData implements Serializable {
    /**
     * Any value other than 1, including the default 0, marks a class.
     */
    public int classType;
    public int subjectLevelId;
    public int classId;
    public String className;
    public String subjectName;
    public String subjectLevelName;
    public int unReadCount;
}
