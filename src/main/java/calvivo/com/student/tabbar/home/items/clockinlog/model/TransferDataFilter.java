/*
 * Holds optional filter values for the clock-in log (a class ID and name plus start and end
 * dates), all null until a caller sets them.
 */
package calvivo.com.student.tabbar.home.items.clockinlog.model;

import java.io.Serializable;

public class TransferDataFilter implements Serializable {
    public Integer mStudentClassId = null;          //班级ID
    public String mClassName = null;                //班级名称
    public String mStartDate = null;                //开始日期
    public String mEndDate = null;                  //结束日期
}
