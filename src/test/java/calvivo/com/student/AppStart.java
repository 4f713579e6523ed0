package calvivo.com.student;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the school server's stand-in on stubs/sample-data.json and the activity named by -Dstart (default MainActivity) on the Robolectric host,
 * follows the activities it starts, then writes target/start.png and prints the visible texts.
 * Not part of the test run (surefire only picks it with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The school server's stand-in with the sample data; it signs the package with a non-key signature. */
    @Rule
    public SchoolServerRule server = new SchoolServerRule("stubs/sample-data.json");

    @Test
    public void start() throws Exception {
        // -Dstart takes a fully qualified Activity class name.
        Class<? extends Activity> cls = Class.forName(System.getProperty("start", MainActivity.class.getName())).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        // Real time for the background requests, looper time for the timers, a frame drawn (the
        // pull-to-refresh lists load from a draw); stop once quiet.
        for (int quiet = 0; quiet < 20; quiet++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View decor = activity.getWindow().getDecorView();
            // At least 1x1, since a bitmap cannot be made with zero size before the first layout.
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888)));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, such as implicit ones, are not followed.
            if (next != null && next.getComponent() != null) {
                System.out.println("started: " + next.getComponent().getClassName());
                // The started intent is passed so the next screen gets its extras.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // Each new screen restarts the count, so the loop ends only after 20 rounds with
                // no start.
                quiet = 0;
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getName() + " -> " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Hidden subtrees are skipped entirely; texts print depth-first in view order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
