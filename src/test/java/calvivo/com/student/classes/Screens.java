package calvivo.com.student.classes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.home.model.HomeItemCell;

import static calvivo.com.student.SchoolServerRule.next;
import static calvivo.com.student.SchoolServerRule.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of this package do on screens: open a home cell, wait, read rows, drag. */
class Screens {

    /** Opens the home screen and taps its cell of that name, as the user does. */
    static Activity fromHome(String name) throws Exception {
        TabbarActivity home = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((HomeItemCell) grid.getAdapter().getItem(i)).name.equals(name)) shadowOf(grid).performItemClick(i);
        }
        return next(home);
    }

    /** Like waitFor, but lets the looper's clock run and the screen draw too: the pull-to-refresh
     *  lists ask for their page from a draw once their scroll has ended. */
    static void until(Activity activity, BooleanSupplier done) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(new Canvas(bitmap));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The visible texts of each row of the list, joined by "|". */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A finger moved from (x, y) by (dx, dy) in a few steps, quickly, on the view. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
