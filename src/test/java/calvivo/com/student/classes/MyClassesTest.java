/*
 * Robolectric tests of the My Classes screen, run against the school data that SchoolServerRule
 * loads from classes.json. Each test signs in with rule.session and opens the screen from the home
 * grid. It waits until one tab's list has rows, compares the rows' visible texts through
 * Screens.rows, then clicks a row and checks the activity that opens and that activity's rows. The
 * courses test reads the first tab. The rental test first clicks the second tab so that the tab2
 * fragment's list is the one filled.
 */
package calvivo.com.student.classes;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.tabbar.home.items.myclasses.controller.MyClassesInfoActivity;
import calvivo.com.student.tabbar.home.items.myclasses.controller.MyRentRecordActivity;

import static calvivo.com.student.SchoolServerRule.next;
import static calvivo.com.student.SchoolServerRule.fromHome;
import static calvivo.com.student.classes.Screens.rows;
import static calvivo.com.student.SchoolServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyClassesTest {

    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/classes.json");

    /** The list of the fragment of that tab. */
    private static ListView list(Activity activity, int tab) {
        // The fragment is looked up by its container id, so this works only once that tab's
        // fragment is attached and has a view; if it has none, findFragmentById or getView returns
        // null and this line throws.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(tab).getView().findViewById(R.id.listView);
    }

    @Test
    public void coursesTabListsTheClassesWithTheirHoursAndOpensOne() throws Exception {
        rule.session("13800000001", "1");
        Activity activity = fromHome("MyClasses");
        ListView classes = list(activity, R.id.tab1);
        // The adapter is checked for null before getCount, so the condition never fails just
        // because the list has no adapter yet.
        until(activity, () -> classes.getAdapter() != null && classes.getAdapter().getCount() > 0);
        // The student's own classes; the lessons left only where the school does not hide them.
        assertEquals(Arrays.asList("钢琴初级|剩余节数：|12|「一对一」", "美术中级|「集体课」"), rows(classes));

        // Row 1 is the group art class, so the detail's rows cover both of its classes, A and B,
        // each with its teacher and room.
        shadowOf(classes).performItemClick(1);
        Activity info = next(activity);
        assertTrue(info instanceof MyClassesInfoActivity);
        assertEquals(Arrays.asList("美术|集体课", "课程级别|中级", "美术A班", "授课教师|李老师", "上课教室|画室",
                "美术B班", "授课教师|王老师", "上课教室|--"), rows(info.findViewById(R.id.listView)));
    }

    @Test
    public void rentTabListsTheRentalsAndOpensTheirClockIns() throws Exception {
        rule.session("13800000001", "1");
        Activity activity = fromHome("MyClasses");
        TabHost tabs = activity.findViewById(R.id.tabhost);
        // Tab 1 is switched to before list() is called, so that list() finds tab2's fragment with
        // a view.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        ListView rents = list(activity, R.id.tab2);
        until(activity, () -> rents.getAdapter() != null && rents.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("琴房租赁|剩余节数：|8|有效期截止：2030-12-31 00:00:00", "画架租赁"), rows(rents));

        shadowOf(rents).performItemClick(0);
        Activity record = next(activity);
        assertTrue(record instanceof MyRentRecordActivity);
        assertEquals("琴房租赁", ((TextView) record.findViewById(R.id.textView_name)).getText().toString());
        ListView clockIns = record.findViewById(R.id.listView);
        until(record, () -> clockIns.getAdapter() != null && clockIns.getAdapter().getCount() > 0);
        // Only this rental's clock-ins, newest first.
        assertEquals(Arrays.asList("2024-03-08 10:05", "2024-03-01 10:00"), rows(clockIns));
    }
}
