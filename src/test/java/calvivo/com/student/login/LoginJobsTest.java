/*
 * Walks the login flows against a SchoolServerRule loaded from accounts.json: a first login with
 * the privacy prompt, the captcha after repeated wrong passwords, an offline attempt, routing by
 * how many students and schools an account has, and auto-login from a stored account. Each login
 * builds a fresh LoginActivity, fills in the phone and password and presses login, and next then
 * yields the activity it started. Outcomes are checked in GlobalCode, in the stored Account and in
 * the server's sessions object, which is keyed by token.
 */
package calvivo.com.student.login;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.enter.controller.Enter1Activity;
import calvivo.com.student.enter.controller.Enter2Activity;
import calvivo.com.student.enter.controller.NoDataActivity;
import calvivo.com.student.login.controller.AutoLoginActivity;
import calvivo.com.student.login.controller.LoginActivity;
import calvivo.com.student.tabbar.TabbarActivity;
import code.common.model.Account;
import code.common.other.GlobalCode;

import static calvivo.com.student.SchoolServerRule.alert;
import static calvivo.com.student.SchoolServerRule.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/accounts.json");

    /**
     * Returns the activity so a caller can read its alert or follow the screen it starts.
     */
    private LoginActivity login(String phone, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText_user)).setText(phone);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
        activity.click_login(null);
        return activity;
    }

    @Test
    public void firstLoginAgreesToPrivacyAndGoesHome() throws Exception {
        // Setting the flag before the activity is built makes it open the privacy dialog on setup.
        GlobalCode.isShowPrivacyPolicy = 1;
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialog");
        privacy.getDialog().findViewById(R.id.btn_agree).performClick();
        // Agreeing is persisted in the stored Account, where the flag is written back as 0.
        assertEquals(0, Account.read(activity).isShowPrivacyPolicy);

        ((EditText) activity.findViewById(R.id.editText_user)).setText("13800000001");
        ((EditText) activity.findViewById(R.id.editText_password)).setText("abc12345");
        activity.click_login(null);

        Activity home = next(activity);
        assertTrue(home instanceof TabbarActivity);
        assertEquals("1", GlobalCode.studentID);
        assertEquals("1", Account.read(activity).accountID);
        // The server keeps sessions by token, so a live session under GlobalCode.token shows the
        // login reached the server.
        assertTrue(rule.server.object("sessions").has(GlobalCode.token));
        assertTrue(GlobalCode.isReceivePush);
    }

    @Test
    public void wrongPasswordsThenCaptcha() throws Exception {
        // Only the third wrong password switches to the captcha. Each reset clears the last
        // dialog, so the next alert() reads the new message.
        login("13800000001", "abc99999");
        assertEquals("账号或密码错误", alert());
        ShadowAlertDialog.reset();
        login("13800000001", "abc99999");
        assertEquals("账号或密码错误", alert());
        ShadowAlertDialog.reset();
        LoginActivity activity = login("13800000001", "abc99999");
        assertEquals("密码错误次数过多，请输入图形验证码", alert());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout3).getVisibility());

        // The captcha image was fetched with this answer's token: its code is the session's.
        JSONObject session = rule.server.object("sessions").getJSONObject(GlobalCode.token);
        // The captcha image loads asynchronously, and its code appears in the session only once
        // the image has been fetched.
        SchoolServerRule.waitFor(() -> session.has("captcha"));
        ((EditText) activity.findViewById(R.id.editText_password)).setText("abc12345");
        ((EditText) activity.findViewById(R.id.editText_code)).setText(session.getString("captcha"));
        activity.click_login(null);
        assertTrue(next(activity) instanceof TabbarActivity);
    }

    @Test
    public void offlineLoginAsksForANetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login("13800000001", "abc12345");
        assertEquals("请打开网络连接", alert());
    }

    @Test
    public void boundStudentsRouteTheApp() throws Exception {
        // Account 2 has two schools, which are passed on as the schoolArr extra.
        Activity schools = next(login("13800000002", "abc12345"));
        assertTrue(schools instanceof Enter2Activity);
        assertEquals(2, ((List<?>) schools.getIntent().getSerializableExtra("schoolArr")).size());

        // Account 3 has several students: picking the second one, then that student's second
        // school, lands on student 6.
        Activity students = next(login("13800000003", "abc12345"));
        assertTrue(students instanceof Enter1Activity);
        shadowOf((ListView) students.findViewById(R.id.listView)).performItemClick(1);
        Activity hisSchools = next(students);
        assertTrue(hisSchools instanceof Enter2Activity);
        shadowOf((ListView) hisSchools.findViewById(R.id.listView)).performItemClick(1);
        assertTrue(next(hisSchools) instanceof TabbarActivity);
        assertEquals("6", GlobalCode.studentID);

        // Account 4 has no students, and logging out from its empty screen also deletes the
        // session on the server.
        Activity none = next(login("13800000004", "abc12345"));
        assertTrue(none instanceof NoDataActivity);
        // The token is taken before logout so the session can be checked afterwards.
        String token = GlobalCode.token;
        none.findViewById(R.id.btn_logout).performClick();
        assertTrue(next(none) instanceof LoginActivity);
        assertFalse(rule.server.object("sessions").has(token));
    }

    @Test
    public void autoLoginWithStoredSession() throws Exception {
        // A stored session for account 1 lets auto-login go straight to the home screen.
        rule.session("13800000001", null);
        Activity auto = Robolectric.buildActivity(AutoLoginActivity.class).setup().get();
        assertTrue(next(auto) instanceof TabbarActivity);

        // Deleting the session on the server while the device still holds its token makes the
        // stored login stale. Auto-login must then send the user to the login screen and clear the
        // stored token.
        rule.server.object("sessions").remove(GlobalCode.token);
        Account.write(auto, new Account("86", "13800000001", GlobalCode.token, "1", "1", 1, 0));
        auto = Robolectric.buildActivity(AutoLoginActivity.class).setup().get();
        assertTrue(next(auto) instanceof LoginActivity);
        assertNull(Account.read(auto).token);
    }
}
