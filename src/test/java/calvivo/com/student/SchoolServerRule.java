package calvivo.com.student;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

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
    public SchoolServer server;
    private final String data;

    /** data: the store as JSON text, or a path of a JSON file. */
    public SchoolServerRule(String data) {
        this.data = data;
    }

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
        String json = data.trim().startsWith("{") ? data : new String(Files.readAllBytes(Paths.get(data)), "UTF-8");
        server = new SchoolServer(new JSONObject(json));
        server.start(port());
        signPackage();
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
    }

    @Override
    protected void after() {
        MySQL.close();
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
        info.signatures = new Signature[]{new Signature("0102")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Logs the account in on the server and sets the session globals as the login does. */
    public String session(String phone, String studentId) throws Exception {
        String token = server.newToken();
        server.object("sessions").put(token, new JSONObject().put("areaCode", "86").put("phone", phone));
        GlobalCode.token = token;
        GlobalCode.username = phone;
        JSONObject student = server.find("students", "studentId", studentId);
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
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The message of the alert shown last, once one shows. */
    public static String alert() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Lets background requests finish and their results reach the main looper, until done. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
