/*
 * Robolectric tests of the weekly timetable. Each test adds lessons for student 1 to the rule's
 * lessons array, dated through day(). open then signs in, starts ScheduleActivity from home and
 * waits for a number of blocks in the ScheduleTableView. Assertions read the table's time labels,
 * its ClassData blocks with their touch rectangles, and the header's dates. Taps and swipes go
 * through drag on the window's decor view, and the fields activity and table are set by open, so
 * open must run before block or tap.
 */
package calvivo.com.student.classes;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.tabbar.home.items.schedule.controller.ScheduleActivity;
import calvivo.com.student.tabbar.home.items.schedule.controller.ScheduleComplexDialog;
import calvivo.com.student.tabbar.home.items.schedule.model.ClassData;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleHeaderView;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleTableView;

import static calvivo.com.student.SchoolServerRule.next;
import static calvivo.com.student.SchoolServerRule.drag;
import static calvivo.com.student.SchoolServerRule.fromHome;
import static calvivo.com.student.classes.Screens.rows;
import static calvivo.com.student.SchoolServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/classes.json");

    private ScheduleActivity activity;
    private ScheduleTableView table;

    @Test
    public void timetablePlacesTheWeeksLessonsAndOpensOne() throws Exception {
        lesson(101, 0, 0, "09:00:00", "10:00:00", "{classType:1, subjectName:'钢琴', subjectLevelName:'初级', teacherName:'张老师',"
                + " assistantTeacherIds:'5,7', classRoomName:'101教室', validWeek:-1, studentClassLeftCount:'12'}");
        lesson(102, 0, 6, "19:00:00", "21:00:00", "{classType:0, className:'合唱班', validWeek:-1}");
        open(2);
        // The school works 08:30-20:00; the Sunday lesson stretches the grid to 21:00.
        assertEquals("8:00", table.mTimeList.get(0));
        assertEquals("20:00", table.mTimeList.get(table.mTimeList.size() - 1));
        ClassData monday = block("钢琴"), sunday = block("合唱班");
        // The width is split into 8 columns, time then Monday to Sunday, so Monday's block is in
        // column 1 and Sunday's in 7; a one-hour lesson's height gives the pixels per hour.
        int column = table.getWidth() / 8, hour = monday.mTouchRect.height();
        assertEquals(1, monday.mTouchRect.left / column);
        assertEquals(7, sunday.mTouchRect.left / column);
        // 09:00 is 1.5 hours below the 8:00 top, and Sunday's 19:00 is 10 hours below Monday's
        // 09:00; the delta of 1 allows for rounding.
        assertEquals(hour + hour / 2, monday.mTouchRect.top, 1);
        assertEquals(monday.mTouchRect.top + 10 * hour, sunday.mTouchRect.top, 1);
        assertEquals(2 * hour, sunday.mTouchRect.height(), 1);
        assertEquals("09:00", monday.mTimeText);

        tap(monday.mTouchRect);
        Activity lesson = next(activity);
        ListView rows = lesson.findViewById(R.id.listView);
        // The assistants' names come from the school's teachers.
        until(lesson, () -> rows(rows).contains("助教老师|李老师,王老师"));
        assertEquals(Arrays.asList("钢琴|一对一", "所属机构|阳光艺术培训", "主教老师|张老师", "助教老师|李老师,王老师", "课程级别|初级",
                "剩余课时|12", "", "上课时间|星期一/ 09:00~10:00", "上课教室|101教室", "考勤情况|未考勤"), rows(rows));
    }

    @Test
    public void aSchoolWithoutWorkHoursShowsTheDefaultDay() throws Exception {
        // With an empty schoolWorkTime the grid runs 9:00 to 16:00, and the 10:00 to 11:00 lesson
        // fits inside, so nothing stretches it.
        rule.server.find("schools", "schoolId", 1).put("schoolWorkTime", "");
        lesson(104, 0, 0, "10:00:00", "11:00:00", "{classType:0, className:'合唱班'}");
        open(1);
        assertEquals("9:00", table.mTimeList.get(0));
        assertEquals("16:00", table.mTimeList.get(table.mTimeList.size() - 1));
    }

    @Test
    public void swipesAskForTheNextAndThePreviousWeek() throws Exception {
        // One lesson in each of this, the next and the previous week, so each week shows exactly
        // one block.
        lesson(201, 0, 6, "10:00:00", "11:00:00", "{classType:0, className:'本周日班'}");
        lesson(202, 1, 0, "08:30:00", "09:30:00", "{classType:0, className:'下周一班'}");
        lesson(203, -1, 6, "20:00:00", "21:00:00", "{classType:0, className:'上周日班'}");
        open(1);
        ScheduleHeaderView header = activity.findViewById(R.id.schedule1).findViewById(R.id.scheduleHeaderView);
        assertEquals(week(0), header.mDateList);
        assertEquals("本周日班", table.mClassList.get(0).mFontText);

        // A 150-pixel drag to the left from x 250 goes to the next week; drags to the right from x
        // 70 go back one week each.
        drag(activity.getWindow().getDecorView(), 250, 300, -150, 0);
        // Dates and block count are waited on together, so the block read next belongs to the new
        // week.
        until(activity, () -> header.mDateList.equals(week(1)) && table.mClassList.size() == 1);
        assertEquals("下周一班", table.mClassList.get(0).mFontText);

        drag(activity.getWindow().getDecorView(), 70, 300, 150, 0);
        until(activity, () -> header.mDateList.equals(week(0)) && table.mClassList.size() == 1);
        drag(activity.getWindow().getDecorView(), 70, 300, 150, 0);
        until(activity, () -> header.mDateList.equals(week(-1)) && table.mClassList.size() == 1);
        assertEquals("上周日班", table.mClassList.get(0).mFontText);
    }

    @Test
    public void overlappingLessonsShareACellThatOffersThemInADialog() throws Exception {
        lesson(301, 0, 2, "14:00:00", "15:30:00", "{classType:0, className:'合唱班', validWeek:-1}");
        lesson(302, 0, 2, "15:00:00", "16:00:00", "{classType:1, subjectName:'钢琴', teacherName:'张老师', validWeek:0}");
        // Touching the end of another lesson is no overlap.
        lesson(303, 0, 2, "16:00:00", "17:00:00", "{classType:0, className:'美术A班', validWeek:-1}");
        open(4);
        ClassData cell = table.mClassList.get(0);
        // The two overlapping lessons become one block with mComplexType 1 that holds both in
        // mComplexData; the 16:00 lesson stays a plain block of type 0.
        assertEquals(1, cell.mComplexType);
        assertEquals(2, cell.mComplexData.size());
        assertEquals(0, block("美术A班").mComplexType);
        assertTrue(cell.mTouchRect.contains(block("合唱班").mTouchRect) && cell.mTouchRect.contains(block("钢琴").mTouchRect));

        tap(cell.mTouchRect);
        // The merged cell opens a dialog rather than an activity, and its grid lists each lesson's
        // start time and name.
        ScheduleComplexDialog dialog = (ScheduleComplexDialog) ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gridView);
        assertEquals(Arrays.asList("14:00|合唱班", "15:00|钢琴"), rows(grid));
        // Each lesson keeps its own colour: green (group), orange (not this term's week).
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < 2; i++) cells.add(grid.getAdapter().getView(i, null, grid));
        assertEquals(0xff52af00, colour(cells.get(0)));
        assertEquals(0xffff8a0c, colour(cells.get(1)));

        shadowOf(grid).performItemClick(1);
        Activity lesson = next(activity);
        assertEquals("钢琴|一对一", rows(lesson.findViewById(R.id.listView)).get(0));
    }

    private static int colour(View cell) {
        // Reads the fill colour of the cell's relativeLayout background, which has to be a
        // GradientDrawable for the cast to hold.
        return ((GradientDrawable) cell.findViewById(R.id.relativeLayout).getBackground()).getColor().getDefaultColor();
    }

    /** Opens the timetable from the home screen and waits for that many blocks. */
    private void open(int blocks) throws Exception {
        rule.session("13800000001", "1");
        activity = (ScheduleActivity) fromHome("Schedule");
        table = activity.findViewById(R.id.schedule1).findViewById(R.id.scheduleTableView);
        until(activity, () -> table.mClassList.size() == blocks);
    }

    private ClassData block(String text) {
        for (ClassData data : table.mClassList) if (text.equals(data.mFontText)) return data;
        // A missing block fails the test with its text as the message.
        throw new AssertionError(text);
    }

    private void tap(Rect rect) {
        ScrollView scroll = activity.findViewById(R.id.schedule1).findViewById(R.id.scrollView);
        int[] xy = new int[2];
        scroll.getLocationOnScreen(xy);
        // Adds the scroll view's screen position and subtracts its vertical scroll to turn the
        // rect into a screen point; a drag of 0, 0 acts as a tap.
        drag(activity.getWindow().getDecorView(), xy[0] + rect.centerX(), xy[1] + rect.centerY() - scroll.getScrollY(), 0, 0);
    }

    /** Day `day` (0 = Monday) of the week `week` weeks from this one. */
    private static Calendar day(int week, int day) {
        Calendar c = Calendar.getInstance();
        int dow = c.get(Calendar.DAY_OF_WEEK);
        // Steps back to this week's Monday: on Sunday (1) that is -6, otherwise MONDAY (2) minus
        // today, so Wednesday (4) gives -2; then week*7+day is added.
        c.add(Calendar.DATE, (dow == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dow) + week * 7 + day);
        return c;
    }

    /** The header of that week: a blank, then Monday to Sunday. */
    private static List<String> week(int week) {
        List<String> dates = new ArrayList<>(Arrays.asList(""));
        for (int d = 0; d < 7; d++) dates.add(new SimpleDateFormat("MM-dd").format(day(week, d).getTime()));
        return dates;
    }

    /** A lesson of student 1 in the store. */
    private void lesson(int id, int week, int day, String start, String end, String more) throws Exception {
        // The date comes from day(), so lessons follow the current date; id, studentId and the
        // joined start and end times are put over the JSON fields in more.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day(week, day).getTime());
        rule.server.array("lessons").put(new JSONObject(more).put("id", id).put("studentId", 1)
                .put("startTime", date + " " + start).put("endTime", date + " " + end));
    }
}
