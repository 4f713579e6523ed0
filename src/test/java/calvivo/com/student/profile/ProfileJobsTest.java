/*
 * Exercises registration, password recovery and change, unbinding, unregistering, and the student
 * and school pages against a SchoolServerRule loaded from profile.json. Screens are driven through
 * their click_ methods or buttons, and next follows each started activity. Alerts are read and
 * cleared with refused and confirm, so each check sees only the latest message. The server's store
 * is read directly for SMS codes, accounts and sessions, and is sometimes edited, as when a code
 * is made to expire. rows flattens a list into one string so that a whole page is checked in one
 * assertion.
 */
package calvivo.com.student.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.enter.controller.NoDataActivity;
import calvivo.com.student.forget.Forget1Activity;
import calvivo.com.student.forget.Forget2Activity;
import calvivo.com.student.forget.Forget3Activity;
import calvivo.com.student.login.controller.LoginActivity;
import calvivo.com.student.login.controller.PrivacyPolicyActivity;
import calvivo.com.student.register.AgreementActivity;
import calvivo.com.student.register.Register1Activity;
import calvivo.com.student.register.Register2Activity;
import calvivo.com.student.register.Register3Activity;
import calvivo.com.student.register.Register4Activity;
import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.home.items.about.controller.AboutActivity;
import calvivo.com.student.tabbar.me.controller.MeSchoolActivity;
import code.common.other.GlobalCode;

import static calvivo.com.student.SchoolServerRule.alert;
import static calvivo.com.student.SchoolServerRule.next;
import static calvivo.com.student.SchoolServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// SMSLockData's clock becomes the looper's, so the 60-second resend lock can pass in a test.
@Config(instrumentedPackages = "code.common.model")
public class ProfileJobsTest {

    /**
     * Each test starts from profile.json, and tests that need a logged-in user add a session
     * first.
     */
    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/profile.json");

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses a button of the navigation bar (leftItem: back, rightItem: submit). */
    private static void bar(Activity activity, int id) {
        ((AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(id).performClick();
    }

    /** The message of the alert shown, which is then put away. */
    private static String refused() throws InterruptedException {
        String message = alert();
        // Clearing the recorded dialogs means the next check starts with no alert on record.
        ShadowAlertDialog.reset();
        return message;
    }

    /** Presses 确认 (or 确定) in the alert shown. */
    private static void confirm() {
        // Like refused, this clears the record after the press so the next check starts fresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    /** The texts of each list row, words joined by " ", rows by "|", footers left out. */
    private static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        // In the adapter's count, footer views come after the data items, so leaving them out
        // keeps the header and data rows only.
        for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // Each row is built fresh with getView, so rows off screen are included. Its trailing
            // space is trimmed, so 学员卡号 and S2023001 become "学员卡号 S2023001".
            rows.append(i == 0 ? "" : "|").append(texts(adapter.getView(i, null, list)).trim());
        }
        return rows.toString();
    }

    private static String texts(View view) {
        // TextView subclasses such as buttons and edit fields count as texts too, and each text
        // gets one trailing space as a separator.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder texts = new StringBuilder();
        // Views that are neither text nor group, such as images, add nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private String smsCode(String areaCode, String phone) throws Exception {
        // Codes are keyed by area code and phone joined by a colon, e.g. "853:66661234".
        return rule.server.object("smsCodes").getJSONObject(areaCode + ":" + phone).getString("code");
    }

    private static Activity login(String phone, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.editText_user, phone);
        type(activity, R.id.editText_password, password);
        // This helper does not wait, so callers read the alert or follow next themselves.
        activity.click_login(null);
        return activity;
    }

    /** The home screen of a logged-in student, on the Me tab. */
    private static TabbarActivity meTab() {
        TabbarActivity home = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        home.mTabHost.setCurrentTab(2);
        return home;
    }

    /** From the Me tab: 账号管理, then the button of that page. */
    private static Activity accountPage(Activity home, int button) throws Exception {
        // Opens the account page, presses the given button there and returns the screen it starts.
        home.findViewById(R.id.btn_account).performClick();
        Activity account = next(home);
        account.findViewById(button).performClick();
        return next(account);
    }

    /**
     * A phone already registered under +86 is refused, and the same flow then succeeds for a +853
     * number after the area code is switched.
     */
    @Test
    public void registerWithAreaCodeThenLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.click_register(null);
        Register1Activity first = (Register1Activity) next(login);

        type(first, R.id.editText_phone, "13800000001");
        first.click_next(null);
        assertEquals("该手机号已注册", refused());

        first.click_areacode(null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag("areaCodeDialog");
        NumberPicker wheel = picker.getDialog().findViewById(R.id.picker);
        wheel.setValue(1);
        // As on the login screen, setValue does not call the listener, so the change is fed to it
        // directly.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, 0, 1);
        picker.getDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("澳门 +853", text(first, R.id.textView_areacode));

        type(first, R.id.editText_phone, "66661234");
        first.click_next(null);
        Register2Activity second = (Register2Activity) next(first);
        // The countdown may already have ticked once, so both 60 and 59, followed by one non-digit
        // unit, are accepted.
        assertTrue(text(second, R.id.textView_second).matches("(60|59)\\D"));
        // The resend link stays hidden while the lock runs.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.textView_again).getVisibility());

        type(second, R.id.editText_captcha, "123");
        second.click_next(null);
        assertEquals("验证码不少于4位！", refused());
        // Four digits pass this screen's length check; the wrong code is rejected only when the
        // password screen submits.
        type(second, R.id.editText_captcha, "0000");
        second.click_next(null);
        Register3Activity third = (Register3Activity) next(second);
        type(third, R.id.editText_password1, "abc12345");
        type(third, R.id.editText_password2, "abc12345");
        third.click_next(null);
        assertEquals("验证码错误", refused());

        // After the lock the resend link returns; a resend replaces the code.
        String code = smsCode("853", "66661234");
        // Advances the looper clock past the 60-second lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> second.findViewById(R.id.textView_again).getVisibility() == View.VISIBLE);
        second.click_resend(null);
        // The link hides again once the resend restarts the lock.
        waitFor(() -> second.findViewById(R.id.textView_again).getVisibility() == View.INVISIBLE);
        assertNotEquals(code, smsCode("853", "66661234"));

        type(second, R.id.editText_captcha, smsCode("853", "66661234"));
        second.click_next(null);
        third = (Register3Activity) next(second);
        // Each pair breaks one rule, in this order: a length under 8, letters only, digits only,
        // and a mismatch.
        String[][] refusedPasswords = {{"abc123", "abc123", "密码长度不小于8位！"}, {"abcdefgh", "abcdefgh", "密码仅支持数字与字母组成!"},
                {"12345678", "12345678", "密码仅支持数字与字母组成!"}, {"abc12345", "abc12346", "两次输入密码不一致！"}};
        for (String[] pair : refusedPasswords) {
            type(third, R.id.editText_password1, pair[0]);
            type(third, R.id.editText_password2, pair[1]);
            third.click_next(null);
            assertEquals(pair[2], refused());
        }
        type(third, R.id.editText_password1, "abc12345");
        type(third, R.id.editText_password2, "abc12345");
        third.click_next(null);
        Register4Activity done = (Register4Activity) next(third);
        // The account is stored with the chosen area code and with the password as typed.
        JSONObject account = rule.server.find("accounts", "phone", "66661234");
        assertEquals("853", account.getString("areaCode"));
        assertEquals("abc12345", account.getString("password"));

        done.click_login(null);
        // LoginActivity logs in with the extras; the new account has no student bound yet.
        assertTrue(next(next(done)) instanceof NoDataActivity);
        // The session on the server belongs to the new phone.
        assertEquals("66661234", rule.server.object("sessions").getJSONObject(GlobalCode.token).getString("phone"));
    }

    /**
     * Going back from the agreement page and from the privacy policy starts Register1Activity
     * again.
     */
    @Test
    public void agreementAndPrivacyOpenFromRegisterAndReturn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.click_register(null);
        Register1Activity first = (Register1Activity) next(login);
        first.click_agreement(null);
        Activity agreement = next(first);
        assertTrue(agreement instanceof AgreementActivity);
        bar(agreement, R.id.leftItem);
        assertEquals(Register1Activity.class.getName(), shadowOf(agreement).getNextStartedActivity().getComponent().getClassName());

        first.click_privacyPolicy(null);
        Activity privacy = next(first);
        assertTrue(privacy instanceof PrivacyPolicyActivity);
        bar(privacy, R.id.leftItem);
        assertEquals(Register1Activity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
    }

    /** LoginActivity → 忘记密码 → phone → SMS code → the new-password screen. */
    private Forget3Activity resetScreen(String phone) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.click_forget(null);
        Forget1Activity first = (Forget1Activity) next(login);
        // An unregistered number is refused first, so every caller also covers that check.
        type(first, R.id.editText_phone, "13900000000");
        first.click_next(null);
        assertEquals("此手机号尚未注册，请先注册！", refused());
        type(first, R.id.editText_phone, phone);
        first.click_next(null);
        Forget2Activity second = (Forget2Activity) next(first);
        // The forget screens keep the default +86, so the code is read under the "86:" key.
        type(second, R.id.editText_captcha, smsCode("86", phone));
        second.click_next(null);
        Forget3Activity third = (Forget3Activity) next(second);
        // Both password fields are left filled with xyz98765, so callers only need to press save.
        type(third, R.id.editText_password1, "xyz98765");
        type(third, R.id.editText_password2, "xyz98765");
        return third;
    }

    /**
     * After a reset the old password is refused and the new one logs in.
     */
    @Test
    public void forgottenPasswordIsReset() throws Exception {
        Forget3Activity third = resetScreen("13800000001");
        third.click_save(null);
        assertEquals("修改成功!", alert());
        confirm();
        assertTrue(next(third) instanceof LoginActivity);

        login("13800000001", "abc12345");
        assertEquals("账号或密码错误", refused());
        assertTrue(next(login("13800000001", "xyz98765")) instanceof TabbarActivity);
    }

    @Test
    public void expiredCodeSendsBackToLogin() throws Exception {
        Forget3Activity third = resetScreen("13800000001");
        // An expireTime in the past makes the save arrive after the code has expired.
        rule.server.object("smsCodes").getJSONObject("86:13800000001").put("expireTime", "2000-01-01 00:00:00");
        third.click_save(null);
        assertEquals("超时修改，请重新尝试。", alert());
        confirm();
        assertTrue(next(third) instanceof LoginActivity);
        // The refused reset leaves the stored password unchanged.
        assertEquals("abc12345", rule.server.find("accounts", "phone", "13800000001").getString("password"));
    }

    /**
     * A wrong old password is refused first; the right one then changes the password, and a fresh
     * login proves it.
     */
    @Test
    public void changePasswordFromMeTab() throws Exception {
        rule.session("13800000001", "1");
        TabbarActivity home = meTab();
        home.findViewById(R.id.btn_pwd).performClick();
        Activity password = next(home);
        type(password, R.id.editText_password1, "abc00000");
        type(password, R.id.editText_password2, "new12345");
        type(password, R.id.editText_password3, "new12345");
        bar(password, R.id.rightItem);
        assertEquals("原密码错误", refused());

        type(password, R.id.editText_password1, "abc12345");
        bar(password, R.id.rightItem);
        // Success shows as a toast after the server answers, so the test polls for it.
        waitFor(() -> "修改密码成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(next(login("13800000001", "new12345")) instanceof TabbarActivity);
    }

    @Test
    public void unbindRoutesOverTheStudentsStillBound() throws Exception {
        // The session is on student 2, and unbinding leaves the account with student 3 only, whose
        // school becomes the current one.
        rule.session("13800000002", "2");
        GlobalCode.schoolCount = 2;
        Activity unbind = accountPage(meTab(), R.id.btn_unbind);
        unbind.findViewById(R.id.btn_unbind).performClick();
        confirm();
        assertTrue(next(unbind) instanceof TabbarActivity);
        assertEquals("[3]", rule.server.find("accounts", "phone", "13800000002").getJSONArray("students").toString());
        assertEquals("3", GlobalCode.studentID);
        assertEquals("西城校区", GlobalCode.schoolName);

        // Unbinding the remaining student leads to NoDataActivity.
        unbind = accountPage(meTab(), R.id.btn_unbind);
        unbind.findViewById(R.id.btn_unbind).performClick();
        confirm();
        assertTrue(next(unbind) instanceof NoDataActivity);
    }

    /**
     * The password is checked only after the confirm dialog, so a wrong one is refused after
     * confirm.
     */
    @Test
    public void unregisterRemovesTheAccount() throws Exception {
        String token = rule.session("13800000001", "1");
        Activity unregister = accountPage(meTab(), R.id.btn_unregister);
        type(unregister, R.id.editText_password, "abc00000");
        unregister.findViewById(R.id.btn_unregister).performClick();
        confirm();
        assertEquals("密码错误", refused());

        type(unregister, R.id.editText_password, "abc12345");
        unregister.findViewById(R.id.btn_unregister).performClick();
        confirm();
        assertTrue(next(unregister) instanceof LoginActivity);
        // Unregistering deletes the account and its session, and the phone can no longer log in.
        assertNull(rule.server.find("accounts", "phone", "13800000001"));
        assertFalse(rule.server.object("sessions").has(token));
        login("13800000001", "abc12345");
        assertEquals("账号或密码错误", refused());
    }

    @Test
    public void studentInfoShowsTheServersFields() throws Exception {
        rule.session("13800000001", "1");
        TabbarActivity home = meTab();
        home.findViewById(R.id.btn_my_info).performClick();
        ListView list = next(home).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // The section headers 学员资料 and 在校资料 count as rows, and 其它信息 shows --.
        assertEquals("学员资料|学员卡号 S2023001|入学时间 2023-09-01|学员姓名 王小明|学员性别 男|在校资料|欠费金额 0.00"
                + "|可用积分 120|充值余额 350.50|押金余额 200.00|其它信息 --", rows(list));
    }

    @Test
    public void schoolPagesFromHomeAndMeTab() throws Exception {
        rule.session("13800000001", "1");
        TabbarActivity home = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.gridView);
        // The home grid fills asynchronously, and its eighth item opens the school pages.
        waitFor(() -> grid.getAdapter().getCount() == 8);
        shadowOf(grid).performItemClick(7);
        Activity company = next(home);
        assertTrue(company instanceof MeSchoolActivity);
        ListView schools = company.findViewById(R.id.listView);
        waitFor(() -> schools.getAdapter() != null);
        // Besides the organisation row, the headings 你的校区 and 其它校区 are rows too, so position 2 is
        // 东城校区.
        assertEquals("阳光艺术培训 音乐与美术培训机构|你的校区|东城校区|其它校区|西城校区", rows(schools));

        shadowOf(schools).performItemClick(2);
        AppCompatActivity school = (AppCompatActivity) next(company);
        // Details load after the screen opens, so the address is awaited before the other fields
        // are read.
        waitFor(() -> text(school, R.id.textView_address).equals("东城路1号"));
        assertEquals("东城校区 13911112222 010-12345678", text(school, R.id.textView_schoolName) + " "
                + text(school, R.id.textView_phone) + " " + text(school, R.id.textView_telephone));
        List<Marker> markers = ((MapView) school.findViewById(R.id.map)).getMap().getMapScreenMarkers();
        assertEquals(1, markers.size());
        LatLng marker = markers.get(0).getPosition();
        // Coordinates are compared within 1e-6 degrees.
        assertEquals(39.9289, marker.latitude, 1e-6);
        assertEquals(116.4168, marker.longitude, 1e-6);

        ((TabHost) school.findViewById(R.id.tabhost)).setCurrentTab(1);
        // The subjects tab is a fragment, so its list is reached through the fragment's view.
        ListView subjects = school.getSupportFragmentManager().findFragmentById(R.id.tab2).getView().findViewById(R.id.listView);
        waitFor(() -> subjects.getAdapter() != null);
        assertEquals("钢琴|美术", rows(subjects));

        home.mTabHost.setCurrentTab(2);
        // On the Me tab, the school info button opens the about page.
        home.findViewById(R.id.btn_school_info).performClick();
        assertTrue(next(home) instanceof AboutActivity);
    }
}
