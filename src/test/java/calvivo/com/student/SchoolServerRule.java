package calvivo.com.student;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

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
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the package some signature that is not the key, so MainActivity's check can run. */
    public static void signPackage() throws Exception {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("calvivo.com.student", 0);
        info.signatures = new Signature[]{new Signature("0102")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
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
