/*
 * Lets a ScheduleComplexDialog report a tapped class and its own closing to its owner.
 */
package calvivo.com.student.tabbar.home.items.schedule.controller;

import calvivo.com.student.tabbar.home.items.schedule.model.ClassData;

public interface ScheduleComplexDialogCallBack {
    void onScheduleComplexDialogItemClick(ScheduleComplexDialog dialog, ClassData classData);
    void onScheduleComplexDialogClose(ScheduleComplexDialog dialog);
}
