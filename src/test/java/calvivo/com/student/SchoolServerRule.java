package calvivo.com.student;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.home.model.HomeItemCell;
import code.common.model.MySQL;
import code.common.other.GlobalCode;
import schoolserver.SchoolServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the school server's stand-in (stubs/server) around each test, on the port that the
 * "school.server" setting names for this JVM (Connection reads it once).
 */
public class SchoolServerRule extends ExternalResource {
    /**
     * Public so tests can read and change the store directly.
     */
    public SchoolServer server;
    private final String data;

    /** data: the store as JSON text, or a path of a JSON file. */
    public SchoolServerRule(String data) {
        this.data = data;
    }

    /**
     * Chooses a free port once per JVM and keeps it in the property, so every test and Connection
     * use the same one; a preset -Dschool.server is kept.
     */
    public static int port() throws IOException {
        if (System.getProperty("school.server") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("school.server", "http://127.0.0.1:" + socket.getLocalPort());
            }
        }
        String address = System.getProperty("school.server");
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }

    @Override
    protected void before() throws Throwable {
        // Text starting with "{" after trimming is taken as JSON itself; anything else as a file
        // path read as UTF-8.
        String json = data.trim().startsWith("{") ? data : new String(Files.readAllBytes(Paths.get(data)), "UTF-8");
        server = new SchoolServer(new JSONObject(json));
        server.start(port());
        signPackage();
        // Static globals outlive a test in the same JVM, so each test starts logged out with no
        // student or school.
        GlobalCode.token = null;
        GlobalCode.username = null;
        GlobalCode.areaCode = "86";
        GlobalCode.setStudentNull();
        GlobalCode.setSchoolNull();
        GlobalCode.schoolArr.clear();
        GlobalCode.schoolCount = 0;
        GlobalCode.isShowSchoolNew = false;
        GlobalCode.isReceivePush = false;
        GlobalCode.isShowPrivacyPolicy = 0;
        // FileProvider keeps the folders it resolved in a static cache; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Override
    protected void after() {
        MySQL.close();
        // after() cannot throw checked exceptions, so a failed stop is rethrown unchecked.
        try {
            server.stop();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the package some signature that is not the key, so MainActivity's check can run. */
    public static void signPackage() throws Exception {
        // With its providers and their meta-data, which the reinstall would otherwise drop (FileProvider needs them).
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("calvivo.com.student",
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        // Any signature other than the key; its value carries no meaning.
        info.signatures = new Signature[]{new Signature("0102")};
        // Reinstalling replaces the package's record in the shadow package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Logs the account in on the server and sets the session globals as the login does. */
    public String session(String phone, String studentId) throws Exception {
        // The token is valid on the server only once stored under "sessions" below.
        String token = server.newToken();
        server.object("sessions").put(token, new JSONObject().put("areaCode", "86").put("phone", phone));
        GlobalCode.token = token;
        GlobalCode.username = phone;
        JSONObject student = server.find("students", "studentId", studentId);
        // An unknown studentId leaves the student and school globals as they were, with only the
        // session set.
        if (student != null) {
            JSONObject school = server.find("schools", "schoolId", student.get("schoolId"));
            GlobalCode.studentID = studentId;
            GlobalCode.studentName = student.getString("studentName");
            GlobalCode.studentSex = student.getString("sex");
            GlobalCode.schoolID = student.get("schoolId").toString();
            GlobalCode.schoolName = school.getString("schoolName");
            GlobalCode.companyName = school.getString("companyName");
            GlobalCode.schoolWorkTime = school.getString("schoolWorkTime");
        }
        GlobalCode.isReceivePush = true;
        return token;
    }

    /** Waits for the activity to start another one, then starts that one as the system would. */
    public static Activity next(Activity from) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent, so a second call waits for the activity after
        // it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the home screen and taps its grid cell of that name, as the user does. */
    public static Activity fromHome(String cell) throws Exception {
        TabbarActivity home = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.gridView);
        // The grid fills from a request, so tapping waits until it has cells.
        waitFor(() -> grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Taps every cell with that name, not only the first.
            if (((HomeItemCell) grid.getAdapter().getItem(i)).name.equals(cell)) shadowOf(grid).performItemClick(i);
        }
        return next(home);
    }

    /**
     * Like waitFor, but lets the looper's clock run and the whole screen draw too: the pull-to-refresh
     * lists ask for their page from a draw once their scroll has ended, and rows act when drawn.
     */
    public static void until(Activity activity, BooleanSupplier done) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888));
        // At most 200 rounds: about 5 s of real time and 10 s of looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The same canvas is reused; it keeps the size the decor had on entry.
            decor.draw(canvas);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A finger moved on the view from (x, y) by (dx, dy) in a few steps, quickly. */
    public static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 10 ms apart and the up at 50 ms; dy 400 moves 100 per step.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The message of the alert shown last, once one shows. */
    public static String alert() throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so it is skipped here.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Lets background requests finish and their results reach the main looper, until done. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 25 ms: about 5 s before the timeout assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // idle() runs only tasks already due and does not advance the looper clock, unlike
            // until().
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
