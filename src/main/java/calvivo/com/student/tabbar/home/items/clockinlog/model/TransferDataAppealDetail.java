package calvivo.com.student.tabbar.home.items.clockinlog.model;

import java.io.Serializable;

/**
 * Serializable so the whole record can be passed between screens as an Intent extra; Integer
 * fields may be null when a value is absent.
 */
public class TransferDataAppealDetail implements Serializable {
    public String mClassTime; //上课时间
    public String mCourseName; //课程名称
    public String mSubjectLevelName; //课程层级名称

    public String mTeacherName; //老师名称
    public Integer mTeacherId; //老师ID
    public Integer mCourseType; //课程类型
    public Integer mDissentStatus; //申诉状态

    public String mCreateTime; //申诉时间
    public Integer mClockInLogId; //签课ID

    public Integer mIsDissentExpire; //申诉是否过期
    public String mDissentExpireTime; //申诉过期时间
    public Integer mClockUseLessonCount; //本次签课课时数
}
