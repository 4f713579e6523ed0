/*
 * Callback that receives a ScheduleTableView once it has finished initialising.
 */
package calvivo.com.student.tabbar.home.items.schedule.view;

public interface ScheduleTableViewCallBack {
    void onScheduleTableViewAfterInit (ScheduleTableView aScheduleTableView);
}
