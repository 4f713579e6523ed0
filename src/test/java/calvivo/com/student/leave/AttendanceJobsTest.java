/*
 * Robolectric tests for the clock-in log screens, run against the fake server loaded from
 * leave.json. The three tabs list attended, absent and leave records. A filter screen narrows all
 * three tabs by class and date range, and detail screens confirm or appeal a record. The helpers
 * wait on adapter counts, flatten the rows to one string, pass results back by hand and set dates
 * through the date dialogs. The open and text helpers come from LeaveJobsTest, so the login and
 * home-screen path is the same for both tests.
 */
package calvivo.com.student.leave;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.tabbar.home.items.clockinlog.controller.ClockInLogActivity;
import calvivo.com.student.tabbar.home.items.clockinlog.controller.ClockInLogFilterActivity;
import code.common.controller.MyAppCompatActivity;

import static calvivo.com.student.SchoolServerRule.alert;
import static calvivo.com.student.SchoolServerRule.next;
import static calvivo.com.student.SchoolServerRule.waitFor;
import static calvivo.com.student.leave.LeaveJobsTest.open;
import static calvivo.com.student.leave.LeaveJobsTest.text;
import static calvivo.com.student.SchoolServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/leave.json");

    /** The list of the tab once it shows this many rows. */
    private static ListView tab(ClockInLogActivity log, int tab, int count) throws InterruptedException {
        // Each tab is a fragment in the container with this id, and its list fills asynchronously,
        // so the wait checks that the adapter exists before checking its count.
        ListView list = log.getSupportFragmentManager().findFragmentById(tab).getView().findViewById(R.id.listView);
        until(log, () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** Each row's class name and tag, then its lesson time. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // Rows are read through the adapter, not the child views, so rows scrolled off screen are
        // included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(text(list, i, R.id.textView_classname)).append(' ').append(text(list, i, R.id.textView_type))
                    .append(' ').append(text(list, i, R.id.textView_date)).append(';');
        }
        return rows.toString();
    }

    /** Hands the finished screen's result back to the screen that started it, as the system does. */
    private static void back(Activity from, Activity to) throws InterruptedException {
        // The result is read only after the screen is finishing, since setResult comes before
        // finish; the screen's own intent serves as the request when handing the result to
        // receiveResult.
        waitFor(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Picks the date in the dialog of the filter's start or end field. */
    private static void pick(ClockInLogFilterActivity filter, int field, int year, int month, int day) {
        // The click opens a dialog fragment, and idling the main looper commits it, so
        // findFragmentByTag can find it.
        filter.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) filter.getSupportFragmentManager()
                .findFragmentByTag(field == R.id.textView_startDate ? "StartDateDialog" : "EndDateDialog");
        ((DatePicker) dialog.getDialog().findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
        // OK copies the date into the field, and the second idle lets that update run before the
        // caller reads it.
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the texts of the views with these ids, separated by spaces, for example class, start
     * date and end date.
     */
    private static String shown(Activity screen, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) texts.append(((TextView) screen.findViewById(id)).getText()).append(' ');
        return texts.toString().trim();
    }

    /**
     * Lists the rows of each tab, then filters by the art class and a date range. After that each
     * tab keeps only the art class's rows inside the range.
     */
    @Test
    public void tabsListTheRecordsAndTheFilterNarrowsAllThree() throws Exception {
        // An end time without seconds shows as it came.
        rule.server.array("clockInLogs").getJSONObject(0).put("endTime", "2024-03-04 10:00");
        rule.server.array("clockInLogs").getJSONObject(2).put("endTime", "2024-03-11 10:00");
        ClockInLogActivity log = (ClockInLogActivity) open(rule, "ClockInLog");
        TabHost tabs = log.findViewById(R.id.tabhost);
        // Two attended records, newest first. A record whose end time lacks seconds is shown with
        // its full start and end as stored, while the other shows only the end's time.
        assertEquals("美术A班 已上课 2024-03-13 14:00~15:30;钢琴（初级） 已上课 2024-03-04 09:00~2024-03-04 10:00;", rows(tab(log, R.id.tab1, 2)));
        tabs.setCurrentTab(1);
        assertEquals("美术A班 旷课 2024-03-20 14:00~15:30;美术A班 旷课 2024-03-14 14:00~15:30;钢琴（初级） 旷课 2024-03-11 09:00~2024-03-11 10:00;",
                rows(tab(log, R.id.tab2, 3)));
        // The leave tab lists the requests with an agreed lesson.
        tabs.setCurrentTab(2);
        // A leave request covering two classes shows both names joined by a comma.
        assertEquals("美术A班 请假 2024-03-10 09:00;钢琴（初级）,美术A班 请假 2024-03-01 09:00;", rows(tab(log, R.id.tab3, 2)));

        // The right navigation item opens the filter screen.
        log.mNavigationBarRight.performClick();
        ClockInLogFilterActivity filter = (ClockInLogFilterActivity) next(log);
        filter.findViewById(R.id.textView_classname).performClick();
        MyAppCompatActivity classes = (MyAppCompatActivity) next(filter);
        ListView classList = classes.findViewById(R.id.listView);
        // The class list offers 全部 plus the student's two classes.
        waitFor(() -> classList.getAdapter() != null && classList.getAdapter().getCount() == 3);
        assertEquals("全部 钢琴（初级） 美术A班", text(classList, 0, R.id.textView_name) + " " + text(classList, 1, R.id.textView_name)
                + " " + text(classList, 2, R.id.textView_name));
        // Row 2 is the art class, which becomes the filter's class.
        shadowOf(classList).performItemClick(2);
        back(classes, filter);
        pick(filter, R.id.textView_startDate, 2024, 3, 1);
        pick(filter, R.id.textView_endDate, 2024, 3, 15);
        assertEquals("美术A班 2024-03-01 2024-03-15", shown(filter, R.id.textView_classname, R.id.textView_startDate, R.id.textView_endDate));
        filter.mNavigationBarRight.performClick();
        // Handing the filter's result back reloads all three tabs with the chosen class and range.
        back(filter, log);

        assertEquals("美术A班 请假 2024-03-10 09:00;", rows(tab(log, R.id.tab3, 1)));
        tabs.setCurrentTab(0);
        assertEquals("美术A班 已上课 2024-03-13 14:00~15:30;", rows(tab(log, R.id.tab1, 1)));
        tabs.setCurrentTab(1);
        assertEquals("美术A班 旷课 2024-03-14 14:00~15:30;", rows(tab(log, R.id.tab2, 1)));
    }

    /**
     * A start date after the end date is refused with an alert, and the filter stays open. A range
     * whose start and end are the same day still includes that day's lesson.
     */
    @Test
    public void filterRefusesAStartAfterTheEndAndTakesOneWholeDay() throws Exception {
        ClockInLogActivity log = (ClockInLogActivity) open(rule, "ClockInLog");
        tab(log, R.id.tab1, 2);
        log.mNavigationBarRight.performClick();
        ClockInLogFilterActivity filter = (ClockInLogFilterActivity) next(log);
        pick(filter, R.id.textView_startDate, 2024, 3, 14);
        pick(filter, R.id.textView_endDate, 2024, 3, 13);
        filter.mNavigationBarRight.performClick();
        assertEquals("开始日期不能大于结束日期!", alert());
        // After the alert the filter screen remains open, so the dates can be changed.
        assertFalse(filter.isFinishing());

        // Setting the start equal to the end leaves a one-day range.
        pick(filter, R.id.textView_startDate, 2024, 3, 13);
        filter.mNavigationBarRight.performClick();
        back(filter, log);
        // The lesson on that day is listed, so the end date counts as the whole day.
        assertEquals("美术A班 已上课 2024-03-13 14:00~15:30;", rows(tab(log, R.id.tab1, 1)));
    }

    /**
     * Confirming the second attended record hides its buttons. An appeal on the first record needs
     * text, and once sent it turns that row's type to 申诉中 and stores the text as the record's
     * remark.
     */
    @Test
    public void confirmOneRecordAndAppealAnother() throws Exception {
        ClockInLogActivity log = (ClockInLogActivity) open(rule, "ClockInLog");
        ListView attended = tab(log, R.id.tab1, 2);
        shadowOf(attended).performItemClick(1);
        Activity detail = next(log);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.linearLayout_button).getVisibility());
        // Row 6 of the detail list states the deadline for appealing.
        assertEquals("*如对考勤课时存在疑惑，请于2024-03-07 10:05前，点击“课时有误”进行申诉。",
                text(detail.findViewById(R.id.listView), 6, R.id.textView_content));
        detail.findViewById(R.id.btnSubmit).performClick();
        back(detail, log);
        // The toast appears once the confirmation has been handed back to the log.
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // The log reloads and still lists the same two attended records.
        tab(log, R.id.tab1, 2);
        shadowOf(attended).performItemClick(1);
        Activity confirmed = next(log);
        assertEquals("已确认课时", shown(confirmed, R.id.textView_text));
        // A confirmed record no longer offers the confirm and appeal buttons.
        assertEquals(View.INVISIBLE, confirmed.findViewById(R.id.linearLayout_button).getVisibility());

        shadowOf(attended).performItemClick(0);
        Activity second = next(log);
        second.findViewById(R.id.btnAppeal).performClick();
        MyAppCompatActivity appeal = (MyAppCompatActivity) next(second);
        appeal.mNavigationBarRight.performClick();
        // An empty appeal is refused before any confirmation dialog.
        assertEquals("请输入申诉内容！", alert());
        ((EditText) appeal.findViewById(R.id.editText)).setText("老师记错了 & 少上半节");
        appeal.mNavigationBarRight.performClick();
        // The positive button sends the appeal and finishes the appeal screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(appeal, second);
        // Results are passed back in order, from appeal to detail and then from detail to log,
        // which reloads.
        back(second, log);
        until(log, () -> attended.getAdapter().getCount() == 2 && text(attended, 0, R.id.textView_type).equals("申诉中"));
        // The appeal text, ampersand included, is stored as the record's remark.
        assertEquals("老师记错了 & 少上半节", rule.server.find("clockInLogs", "id", 2).getString("remark"));
    }

    /**
     * The detail screen offers the confirm bar only when the record is still open and the school
     * asks for confirmation. A record past its deadline shows as auto-confirmed, and the other
     * student's record gets no bar at all.
     */
    @Test
    public void confirmBarOnlyWhenTheSchoolAsksAndTheRecordIsOpen() throws Exception {
        ClockInLogActivity log = (ClockInLogActivity) open(rule, "ClockInLog");
        ((TabHost) log.findViewById(R.id.tabhost)).setCurrentTab(1);
        // The third absent record is past its deadline.
        shadowOf(tab(log, R.id.tab2, 3)).performItemClick(2);
        Activity expired = next(log);
        assertEquals("已自动确认课时", shown(expired, R.id.textView_text));
        assertEquals(View.INVISIBLE, expired.findViewById(R.id.linearLayout_button).getVisibility());

        // A second session for student 3, whose one attended record comes with no confirmation
        // request.
        ClockInLogActivity other = (ClockInLogActivity) open(rule, "13800000002", "3", "ClockInLog");
        shadowOf(tab(other, R.id.tab1, 1)).performItemClick(0);
        Activity detail = next(other);
        // The bar is collapsed to zero height as well as not visible.
        assertEquals(0, detail.findViewById(R.id.linearLayout_bar).getLayoutParams().height);
        assertTrue(detail.findViewById(R.id.linearLayout_bar).getVisibility() != View.VISIBLE);
    }
}
