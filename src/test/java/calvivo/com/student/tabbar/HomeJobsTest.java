/*
 * Drives TabbarActivity against the accounts.json store. The first test checks the home header and
 * the grid's cell count, switches school through the HomeSchoolDialog list, and rechecks both. The
 * second test logs out from the third tab and checks that the server's session for the token is
 * gone.
 */
package calvivo.com.student.tabbar;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.login.controller.LoginActivity;
import code.common.other.GlobalCode;

import static calvivo.com.student.SchoolServerRule.next;
import static calvivo.com.student.SchoolServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/accounts.json");

    @Test
    public void homeShowsSchoolCellsAndSwitchesSchool() throws Exception {
        rule.session("13800000002", "2");
        // Set before setup, so the activity's creation code reads the value.
        GlobalCode.schoolCount = 2;
        TabbarActivity activity = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        assertEquals("李小红", ((TextView) activity.findViewById(R.id.textView_student)).getText().toString());
        assertEquals("东城校区", ((TextView) activity.findViewById(R.id.textView_school)).getText().toString());
        GridView grid = activity.findViewById(R.id.gridView);
        // School 1 shows the leave and attendance cells as well.
        waitFor(() -> grid.getAdapter().getCount() == 8);

        activity.findViewById(R.id.button_option).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HomeSchoolDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HomeSchoolDialog");
        ListView schools = dialog.getDialog().findViewById(R.id.listView);
        // The student's name, then the other school, then the separator.
        assertEquals(3, schools.getAdapter().getCount());
        shadowOf(schools).performItemClick(1);

        // The click switches the global school id and also rewrites the header.
        assertEquals("2", GlobalCode.schoolID);
        assertEquals("西城校区", ((TextView) activity.findViewById(R.id.textView_school)).getText().toString());
        // School 2 has two cells fewer than school 1's eight.
        waitFor(() -> grid.getAdapter().getCount() == 6);
    }

    @Test
    public void logoutFromMeTab() throws Exception {
        String token = rule.session("13800000001", "1");
        TabbarActivity activity = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        // Index 2 is the tab that holds buttonLogout.
        activity.mTabHost.setCurrentTab(2);
        View logout = activity.findViewById(R.id.buttonLogout);
        logout.performClick();
        Activity login = next(activity);
        assertTrue(login instanceof LoginActivity);
        // The logout request removed the token that session() returned from the server's sessions
        // object.
        assertFalse(rule.server.object("sessions").has(token));
    }
}
