/*
 * Robolectric tests for the leave request screens, run against the fake server loaded from
 * leave.json. They cover the paged list and its push reload, the detail screen and cancelling, the
 * timetable for picking lessons, and sending a new request. The static helpers open, text and
 * shows are also used by AttendanceJobsTest. week and lesson put lessons into the server store at
 * dates counted from today, so the past and future lessons keep their roles on whatever day the
 * tests run.
 */
package calvivo.com.student.leave;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.tabbar.home.items.askforleave.controller.AskForLeaveListActivity;
import calvivo.com.student.tabbar.home.items.askforleave.controller.add.AskForLeaveAddActivity;
import calvivo.com.student.tabbar.home.items.askforleave.controller.add.AskForLeaveScheduleActivity;
import calvivo.com.student.tabbar.home.items.askforleave.controller.content.AskForLeaveContentActivity;
import calvivo.com.student.tabbar.home.items.schedule.model.ClassData;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleTableView;
import code.common.view.pullableview.PullableLayout;

import static calvivo.com.student.SchoolServerRule.alert;
import static calvivo.com.student.SchoolServerRule.drag;
import static calvivo.com.student.SchoolServerRule.fromHome;
import static calvivo.com.student.SchoolServerRule.next;
import static calvivo.com.student.SchoolServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaveJobsTest {

    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/leave.json");

    /** Logs student 1 in, opens the home screen and taps the grid cell of that name. */
    static Activity open(SchoolServerRule rule, String cell) throws Exception {
        // Delegates to the four-argument form with student 1's login.
        return open(rule, "13800000001", "1", cell);
    }

    static Activity open(SchoolServerRule rule, String phone, String studentId, String cell) throws Exception {
        // The session must exist before the home screen opens, since the screen loads with it.
        rule.session(phone, studentId);
        return fromHome(cell);
    }

    /** The text of the view with this id in the list's row, as the adapter draws it. */
    static String text(ListView list, int row, int id) {
        // Asking the adapter for a fresh view, with no view to reuse, works for any row, including
        // rows not on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    static boolean shows(ListView list, int row, int id) {
        // Builds the row the same way as text, so it also works for rows off screen.
        return list.getAdapter().getView(row, null, list).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * With 18 old requests added, student 1 has 21 requests: the first page shows 20 and a pull-up
     * loads the 21st. A leave push then reloads page one with the newest request on top.
     */
    @Test
    public void leaveListPagesNewestFirstAndReloadsOnPush() throws Exception {
        JSONArray offworks = rule.server.array("offworks");
        // Eighteen requests dated on days 1 to 18 of an earlier month add to the three of student
        // 1's own requests already in the data, giving 21.
        for (int day = 1; day <= 18; day++) {
            offworks.put(new JSONObject().put("studentOffworkId", 100 + day).put("studentId", 1).put("reason", "旧")
                    .put("createTime", String.format("2023-12-%02d 08:00:00", day)).put("studentOffworkSublist", new JSONArray()));
        }
        AskForLeaveListActivity list = (AskForLeaveListActivity) open(rule, "AskForLeave");
        ListView rows = list.findViewById(R.id.listView);
        until(list, () -> rows.getAdapter().getCount() == 20);
        // Newest first, the other student's request left out; the badge follows the lessons' statuses.
        assertEquals("2024-03-15 09:00", text(rows, 0, R.id.textView_date));
        assertTrue(shows(rows, 0, R.id.img_untreated));
        assertEquals("2024-03-10 09:00", text(rows, 1, R.id.textView_date));
        assertTrue(shows(rows, 1, R.id.img_already_processed));
        assertEquals("2024-03-01 09:00", text(rows, 2, R.id.textView_date));
        assertTrue(shows(rows, 2, R.id.img_in_process));
        assertEquals("2023-12-18 08:00", text(rows, 3, R.id.textView_date));
        // A request without lessons is still pending.
        assertTrue(shows(rows, 3, R.id.img_untreated));

        // A last row partly below the edge is not yet the end, nor a first row partly above it the top.
        rows.setSelectionFromTop(19, rows.getHeight() - 10);
        until(list, () -> rows.getLastVisiblePosition() == 19);
        assertFalse(((PullableLayout.Pullable) rows).canPullUp());
        // An offset of -10 leaves ten pixels of row 0 above the top, so a pull-down must not start
        // either.
        rows.setSelectionFromTop(0, -10);
        until(list, () -> rows.getFirstVisiblePosition() == 0);
        assertFalse(((PullableLayout.Pullable) rows).canPullDown());

        // With row 19 fully shown, an upward drag of 400 pixels on the pullable layout loads the
        // next page.
        rows.setSelection(19);
        until(list, () -> rows.getLastVisiblePosition() == 19);
        drag(list.findViewById(R.id.pullableLayout), 100, 400, 0, -400);
        until(list, () -> rows.getAdapter().getCount() == 21);
        // The single row of page two is the oldest added request.
        assertEquals("2023-12-01 08:00", text(rows, 20, R.id.textView_date));

        // A leave push reloads the list from its first page.
        offworks.put(new JSONObject().put("studentOffworkId", 200).put("studentId", 1).put("reason", "新")
                .put("createTime", "2024-04-01 08:00:00").put("studentOffworkSublist", new JSONArray()));
        // A push reload replaces the list with the first page again, 20 rows with the new request
        // first.
        list.receiveRemoteNotification();
        until(list, () -> rows.getAdapter().getCount() == 20 && text(rows, 0, R.id.textView_date).equals("2024-04-01 08:00"));
    }

    /**
     * The detail screen shows the reason, each teacher's lessons with their states, and a
     * teacher's remark. Cancelling a request with an agreed lesson asks for confirmation first,
     * while a request with only pending lessons is cancelled at once.
     */
    @Test
    public void leaveDetailShowsTeachersLessonsAndRemarkAndCancels() throws Exception {
        AskForLeaveListActivity list = (AskForLeaveListActivity) open(rule, "AskForLeave");
        ListView rows = list.findViewById(R.id.listView);
        until(list, () -> rows.getAdapter().getCount() == 3);
        // Row 2 is the oldest of the three requests, and one of its lessons is already agreed.
        shadowOf(rows).performItemClick(2);
        AskForLeaveContentActivity detail = (AskForLeaveContentActivity) next(list);
        ListView cells = detail.findViewById(R.id.listView);
        // Rows 0, 2, 3, 5 and 6 hold the reason, the first teacher, that teacher's lesson, the
        // second teacher and that teacher's lesson.
        assertEquals("请假原因：感冒发烧", text(cells, 0, R.id.textView_text));
        assertEquals("张老师", text(cells, 2, R.id.textView_name));
        assertEquals("钢琴初级 2024-03-05 星期二 09:00-10:00", text(cells, 3, R.id.textView_course) + " " + text(cells, 3, R.id.textView_date)
                + " " + text(cells, 3, R.id.textView_week) + " " + text(cells, 3, R.id.textView_time));
        assertTrue(shows(cells, 3, R.id.imageView_agree));
        assertEquals("李老师", text(cells, 5, R.id.textView_name));
        assertEquals("美术A班 星期三", text(cells, 6, R.id.textView_course) + " " + text(cells, 6, R.id.textView_week));
        assertTrue(shows(cells, 6, R.id.imageView_process));

        // Tapping a teacher row opens that teacher's remark with its time.
        shadowOf(cells).performItemClick(2);
        Activity remark = next(detail);
        assertEquals("张老师 好好休息 2024-03-01 10:00", ((TextView) remark.findViewById(R.id.textView_teacher)).getText() + " "
                + ((TextView) remark.findViewById(R.id.textView_content)).getText() + " " + ((TextView) remark.findViewById(R.id.textView_date)).getText());

        // A lesson is agreed already: the server asks, and 确定 cancels anyway.
        detail.mNavigationBarRight.performClick();
        assertEquals("部分课程老师已审批，确定要撤销吗？", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling starts a new list screen rather than returning to the old one.
        AskForLeaveListActivity after = (AskForLeaveListActivity) next(detail);
        ListView afterRows = after.findViewById(R.id.listView);
        until(after, () -> afterRows.getAdapter().getCount() == 3 && shows(afterRows, 2, R.id.img_canceled));
        // Both lessons of request 1 are stored with status 4 after cancelling, matching the
        // cancelled badge.
        assertEquals("[4, 4]", statuses(1));

        // Only pending lessons: cancelled at once.
        shadowOf(afterRows).performItemClick(0);
        AskForLeaveContentActivity pending = (AskForLeaveContentActivity) next(after);
        pending.mNavigationBarRight.performClick();
        AskForLeaveListActivity last = (AskForLeaveListActivity) next(pending);
        ListView lastRows = last.findViewById(R.id.listView);
        until(last, () -> lastRows.getAdapter().getCount() == 3 && shows(lastRows, 0, R.id.img_canceled));
        // The pending request, id 4, had one lesson, and it is now status 4.
        assertEquals("[4]", statuses(4));
    }

    /** The statuses of the stored request's lessons. */
    private String statuses(int requestId) throws Exception {
        // find returns the stored request whose studentOffworkId matches.
        JSONArray subs = rule.server.find("offworks", "studentOffworkId", requestId).getJSONArray("studentOffworkSublist");
        List<Integer> statuses = new ArrayList<>();
        for (int i = 0; i < subs.length(); i++) statuses.add(subs.getJSONObject(i).getInt("status"));
        return statuses.toString();
    }

    /**
     * The timetable offers only next week's free lessons and merges overlapping ones into one
     * cell.
     */
    @Test
    public void timetableOffersFreeFutureLessonsAndGroupsOverlaps() throws Exception {
        // Lessons 7 and 8 only share 21:30, so they stay apart. Lesson 9 overlaps 10 and 10
        // overlaps 11; 9 and 11 never meet but still join through 10.
        week();
        rule.session("13800000001", "1");
        // The schedule screen is built directly, so the session must be set before setup.
        Activity screen = Robolectric.buildActivity(AskForLeaveScheduleActivity.class).setup().get();
        // Lessons that only share an end stay apart; a chain of overlapping lessons is one cell.
        assertEquals("[7, 8, [9, 10, 11]]", nextWeek(screen));
    }

    /**
     * Picks lesson 8 and, from the overlap dialog, lesson 10, then sends the request with a
     * reason. The new request is listed as pending, and its two lessons drop out of the offered
     * cells.
     */
    @Test
    public void askForLeaveForTwoLessons() throws Exception {
        week();
        AskForLeaveListActivity list = (AskForLeaveListActivity) open(rule, "AskForLeave");
        list.mNavigationBarRight.performClick();
        AskForLeaveScheduleActivity schedule = (AskForLeaveScheduleActivity) next(list);
        nextWeek(schedule);
        tap(schedule, "8");
        // Tapping the merged cell opens a dialog listing its lessons, and position 1 is lesson 10.
        tap(schedule, "[9, 10, 11]");
        GridView overlapping = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        overlapping.performItemClick(null, 1, 1);
        assertEquals("已选课程：2节", ((TextView) schedule.findViewById(R.id.textView_selectCount)).getText().toString());

        schedule.mNavigationBarRight.performClick();
        AskForLeaveAddActivity add = (AskForLeaveAddActivity) next(schedule);
        assertEquals("课8(21:30)，课10(22:30) 共2节", ((TextView) add.findViewById(R.id.textView_course)).getText() + " "
                + ((TextView) add.findViewById(R.id.textView_edit)).getText());
        // A request without a reason is refused with an alert.
        add.mNavigationBarRight.performClick();
        assertEquals("请输入请假原因！", alert());
        ((EditText) add.findViewById(R.id.editText_content)).setText("家里有事 & 看病");
        add.mNavigationBarRight.performClick();

        AskForLeaveListActivity after = (AskForLeaveListActivity) next(add);
        ListView rows = after.findViewById(R.id.listView);
        // The new request is the fourth row and is listed first as pending.
        until(after, () -> rows.getAdapter().getCount() == 4);
        assertTrue(shows(rows, 0, R.id.img_untreated));
        after.mNavigationBarRight.performClick();
        // With 8 and 10 taken, 9 and 11 no longer overlap anything, so they become separate cells
        // next to 7.
        assertEquals("[7, 9, 11]", nextWeek(next(after)));
        shadowOf(rows).performItemClick(0);
        ListView cells = next(after).findViewById(R.id.listView);
        assertEquals("请假原因：家里有事 & 看病", text(cells, 0, R.id.textView_text));
        // Rows 3 and 4 hold the two requested lessons, named from subjectName or className plus
        // the level.
        assertEquals("课8初级 21:30-22:00", text(cells, 3, R.id.textView_course) + " " + text(cells, 3, R.id.textView_time));
        assertEquals("课10初级 22:30-23:00", text(cells, 4, R.id.textView_course) + " " + text(cells, 4, R.id.textView_time));
        assertTrue(shows(cells, 4, R.id.imageView_process));
    }

    /** The cells the leave timetable offers for next week, as labels. First, once this week's answer is
     *  in (the loading dialog hidden), checks this week offers nothing, and swipes as the user does. */
    private static String nextWeek(Activity schedule) throws InterruptedException {
        ScheduleTableView table = schedule.findViewById(R.id.schedule1).findViewById(R.id.scheduleTableView);
        // The loading dialog closes once this week's answer is in, so an empty class list then
        // really means nothing is offered.
        until(schedule, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue("past lesson 1 is not offered", table.mClassList.isEmpty());
        // A 150-pixel leftward drag across the window moves the timetable to next week.
        drag(schedule.getWindow().getDecorView(), 250, 300, -150, 0);
        until(schedule, () -> !table.mClassList.isEmpty());
        List<String> shown = new ArrayList<>();
        // Cells of complex type 2 are skipped, as tap also skips them, so the labels and the taps
        // match.
        for (ClassData cell : table.mClassList) if (cell.mComplexType != 2) shown.add(label(cell));
        return shown.toString();
    }

    /** A timetable cell as the tests name it: the lesson's id, or [ids] for overlapping lessons. */
    private static String label(ClassData cell) {
        // Any type other than 1 names a single lesson by its id; type 1 lists its members, each
        // under the classData key of a map.
        if (cell.mComplexType != 1) return String.valueOf(cell.mData.id);
        List<String> ids = new ArrayList<>();
        for (Object member : cell.mComplexData) ids.add(label((ClassData) ((Map) member).get("classData")));
        return ids.toString();
    }

    /** Taps the timetable where the cell of that label is drawn. */
    private static void tap(Activity screen, String label) {
        View week = screen.findViewById(R.id.schedule1);
        ScheduleTableView table = week.findViewById(R.id.scheduleTableView);
        ScrollView scroll = week.findViewById(R.id.scrollView);
        int[] at = new int[2];
        // mTouchRect is in the table's own coordinates, so the scroll view's screen position is
        // added and its scroll offset subtracted.
        scroll.getLocationOnScreen(at);
        for (ClassData cell : table.mClassList) {
            if (cell.mComplexType == 2 || !label(cell).equals(label)) continue;
            float x = at[0] + cell.mTouchRect.centerX(), y = at[1] + cell.mTouchRect.centerY() - scroll.getScrollY();
            long t = SystemClock.uptimeMillis();
            // Down and up at the same point, 50 ms apart, make one tap; every cell with this label
            // gets tapped.
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** The date of the day: 1 Monday … 7 Sunday of this week, the week the timetable opens on; 8 … 14 of next week. */
    private static String day(int day) {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (value + 5) % 7 is the number of
        // days since Monday. On a Wednesday (4) it is 2, and day 14 adds -2 + 13 = 11 days, which
        // lands on next Sunday.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -((date.get(Calendar.DAY_OF_WEEK) + 5) % 7) + day - 1);
        // The timetable compares against dates in this yyyy-MM-dd form.
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }

    /** A lesson of student 1 on the day (see day) from start to end ("HH:mm"). */
    private JSONObject lesson(int id, int day, String start, String end, int classType) throws Exception {
        // classType 1 names the lesson with subjectName, and any other type uses className; both
        // get 课 plus the id.
        JSONObject lesson = new JSONObject().put("id", id).put("studentId", 1).put("classType", classType)
                .put("startTime", day(day) + " " + start + ":00").put("endTime", day(day) + " " + end + ":00")
                .put(classType == 1 ? "subjectName" : "className", "课" + id).put("subjectLevelName", "初级")
                .put("teacherId", 7).put("teacherName", "张老师").put("studentClassId", 11);
        // The lesson goes into the server's store before any screen asks for lessons, and it is
        // returned so callers can add fields.
        rule.server.array("lessons").put(lesson);
        return lesson;
    }

    /** This week's Monday 00:00, always past (1); next Sunday from 20:00, always ahead, those not free
     *  for leave (2-6) and the free ones (7-11). */
    private void week() throws Exception {
        // Lesson 1 is this week's Monday just after midnight, which is already over on any later
        // day.
        lesson(1, 1, "00:00", "00:30", 0);
        // Lessons 2 to 6 each carry one field that keeps them out of the offered cells, as the
        // expected labels show.
        lesson(2, 14, "20:00", "20:30", 1).put("studentOffworkStatus", "1");
        lesson(3, 14, "20:00", "20:30", 1).put("clockInCount", 1);
        lesson(4, 14, "20:00", "20:30", 1).put("missReAddClassTimeScheduleId", 99);
        lesson(5, 14, "20:30", "21:00", 0).put("classTimeScheduleTmp", new JSONArray("[{studentId:1,type:2}]"));
        lesson(6, 14, "20:30", "21:00", 0).put("badgeDetail", new JSONArray("[{studentId:2,check:0},{studentId:1,check:1,missReAdd:0}]"));
        // Another student's marks do not count.
        lesson(7, 14, "21:00", "21:30", 0).put("badgeDetail", new JSONArray("[{studentId:2,check:1,missReAdd:1},{studentId:1,check:0,missReAdd:0}]"))
                .put("classTimeScheduleTmp", new JSONArray("[{studentId:2,type:2}]"));
        // Lessons 8 to 11 carry no marks; their times give the shared end with 7 and the
        // overlapping chain 9, 10 and 11.
        lesson(8, 14, "21:30", "22:00", 1);
        lesson(9, 14, "22:10", "22:40", 0);
        lesson(10, 14, "22:30", "23:00", 1);
        lesson(11, 14, "22:50", "23:10", 0);
    }
}
