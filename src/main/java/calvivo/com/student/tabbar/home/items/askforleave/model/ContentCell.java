/*
 * A serializable list-row model that holds one of three groups of data, chosen by cellType: a
 * leave request's reason and creation time, an approval record, or a lesson's details. Each
 * field-taking constructor fills only its own group and stamps the matching type constant, so the
 * fields of the other groups stay null or zero. The int-only constructor sets nothing but the
 * type.
 */
package calvivo.com.student.tabbar.home.items.askforleave.model;

import java.io.Serializable;

public class ContentCell implements Serializable {

    //请假数据
    public String reason;
    public String createTime;

    //审批数据
    public String teacherName;
    public String operatorName;
    public String operatorTime;
    public String operatorRemark;

    //课程数据
    public String className;
    public String subjectName;
    public String subjectLevelName;
    public String missClockIn;
    public String classDate;
    public String classWeek;
    public String classTime;
    public int classStatus;

    //cell类型
    public int cellType; //0:请假数据 2:审批数据 3:课程数据
    
    /**
     * type1..type4 map to 0..3 and typeSpace to 4. The constructors below use type1, type3 and
     * type4. type2 and typeSpace are only reachable through the int-only constructor.
     */
    public static final int type1 = 0,type2 = 1,type3 = 2,type4 = 3,typeSpace = 4;

    public ContentCell(int cellType) {
        this.cellType = cellType;
    }

    public ContentCell(String reason, String createTime) {
        this.reason = reason;
        this.createTime = createTime;
        this.cellType = type1;
    }

    /**
     * The parameters take the remark before the time, which is not the order the fields are
     * declared in. Callers must pass arguments in this signature's order.
     */
    public ContentCell(String teacherName, String operatorName, String operatorRemark, String operatorTime) {
        this.teacherName = teacherName;
        this.operatorName = operatorName;
        this.operatorRemark = operatorRemark;
        this.operatorTime = operatorTime;
        this.cellType = type3;
    }

    public ContentCell(String className, String subjectName, String subjectLevelName, String missClockIn, String classDate, String classWeek, String classTime, int classStatus) {
        this.className = className;
        this.subjectName = subjectName;
        this.subjectLevelName = subjectLevelName;
        this.missClockIn = missClockIn;
        this.classDate = classDate;
        this.classWeek = classWeek;
        this.classTime = classTime;
        this.classStatus = classStatus;

        this.cellType = type4;
    }

}
