/*
 * Robolectric tests that drive the homework screens against the fake school server that
 * SchoolServerRule loads from homework.json. Each test builds HomeworkActivity or
 * HomeworkReplyActivity and waits with until for the screen's asynchronous loads to render. It
 * taps views and takes each started screen with next. Results travel back through receiveResult,
 * because nothing returns them between the built activities by itself. Assertions check both the
 * drawn rows and the server's stored JSON, which the tests also edit before opening a screen.
 * setUp prepares the data, opens a session and grants storage and camera permissions before any
 * screen exists.
 */
package calvivo.com.student.homework;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.tabbar.home.items.homework.controller.list.HomeworkActivity;
import calvivo.com.student.tabbar.home.items.homework.controller.reply.HomeworkReplyActivity;

import static calvivo.com.student.SchoolServerRule.alert;
import static calvivo.com.student.SchoolServerRule.next;
import static calvivo.com.student.homework.Ui.shownImages;
import static calvivo.com.student.homework.Ui.texts;
import static calvivo.com.student.SchoolServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics makes Bitmap encoding and decoding work on real pixels, which the colour
 * pictures, the downsampled width and the undecodable file rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeworkJobsTest {

    /**
     * JUnit creates this rule anew for each test method, and its server store is both what the
     * screens load and what the assertions read back.
     */
    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/homework.json");

    @Before
    public void setUp() throws Exception {
        // Runs before the session and before any activity is built, so every screen a test opens
        // loads the prepared data.
        Ui.dated(rule.server);
        rule.session("13800000001", "1");
        // Granting both permissions up front lets the gallery and camera paths run without
        // stopping at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Opens today's homework from the home screen's homework list; the list's request stays in request[0]. */
    private static Activity openToday(HomeworkActivity homework, Intent[] request) throws Exception {
        // Tab one holds today's list, and the data has exactly one homework for today, so the wait
        // is for one row.
        ListView today = homework.findViewById(R.id.tab1).findViewById(R.id.listView);
        until(homework, () -> today.getChildCount() == 1);
        shadowOf(today).performItemClick(0);
        // peek leaves the intent queued, so next can still start the screen from it; the caller
        // needs this intent later for receiveResult.
        request[0] = shadowOf(homework).peekNextStartedActivity();
        return next(homework);
    }

    /**
     * Today's and yesterday's tabs each show one homework, and the all tab shows three, newest
     * first; the class filter then narrows the all tab and is reset.
     */
    @Test
    public void tabsListTheirDaysAndTheFilterNarrowsAll() throws Exception {
        HomeworkActivity homework = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        ListView today = homework.findViewById(R.id.tab1).findViewById(R.id.listView);
        until(homework, () -> today.getChildCount() == 1);
        assertEquals(List.of("钢琴初级"), texts(today, R.id.textView_name));
        assertEquals(List.of("练习音阶十遍"), texts(today, R.id.textView_text));
        // The dot marks an unread homework; yesterday's homework below is already read, so its dot
        // is hidden.
        assertEquals(View.VISIBLE, today.getChildAt(0).findViewById(R.id.imageView_dot).getVisibility());

        TabHost tabs = homework.findViewById(R.id.tabhost);
        // Switching tabs starts that tab's own load, so each list is waited for separately.
        tabs.setCurrentTab(1);
        ListView yesterday = homework.findViewById(R.id.tab2).findViewById(R.id.listView);
        until(homework, () -> yesterday.getChildCount() == 1);
        assertEquals(List.of("画一幅静物"), texts(yesterday, R.id.textView_text));
        assertEquals(View.INVISIBLE, yesterday.getChildAt(0).findViewById(R.id.imageView_dot).getVisibility());

        tabs.setCurrentTab(2);
        ListView all = homework.findViewById(R.id.tabAll).findViewById(R.id.listView);
        until(homework, () -> all.getChildCount() == 3);
        assertEquals(List.of("练习音阶十遍", "画一幅静物", "完成色彩练习"), texts(all, R.id.textView_text));

        // Filtering by class leaves only that class's homework in the all tab.
        Ui.filter(homework, "美术二班");
        until(homework, () -> all.getChildCount() == 1);
        assertEquals(List.of("完成色彩练习"), texts(all, R.id.textView_text));
        Ui.filter(homework, "钢琴--初级(陈老师)");
        // Both filtered results have one row, so waiting on the count would pass at once; waiting
        // on the text makes sure the second filter has really applied.
        until(homework, () -> texts(all, R.id.textView_text).equals(List.of("练习音阶十遍")));
        // The all-classes entry restores the three rows.
        Ui.filter(homework, "全部");
        until(homework, () -> all.getChildCount() == 3);
    }

    /**
     * Opening today's homework sets isRead on the server and shows the homework with its two
     * images and two replies. Tapping an image opens the browser on it, and going back hides the
     * unread dot.
     */
    @Test
    public void openingOneMarksItReadAndShowsTextImagesRepliesAndBrowser() throws Exception {
        HomeworkActivity homework = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        Intent[] request = new Intent[1];
        Activity content = openToday(homework, request);
        assertEquals("钢琴初级", ((TextView) content.findViewById(R.id.titleItem)).getText().toString());

        ListView rows = content.findViewById(R.id.listView);
        // The first row is the homework itself, and its two images must finish loading before the
        // browser can page through them.
        until(content, () -> rows.getChildCount() == 3 && shownImages(rows.getChildAt(0)) == 2);
        assertEquals(List.of("练习音阶十遍", "记得用节拍器", "好的，老师"), texts(rows, R.id.textView_text));
        // The server record gets isRead = 1 once the content screen has opened it.
        assertEquals(1, rule.server.find("homework", "studentHomeworkId", 1).getInt("isRead"));

        GridView images = rows.getChildAt(0).findViewById(R.id.gridView);
        // Tapping the second image opens a browser over both images, positioned on index 1.
        shadowOf(images).performItemClick(1);
        ViewPager pager = Ui.dialog((AppCompatActivity) content, "MediaBrowserDialog").getDialog().findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // The back item finishes the content screen; its result is then handed to the list screen,
        // which reloads and hides the dot.
        content.findViewById(R.id.leftItem).performClick();
        shadowOf(homework).receiveResult(request[0], shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        ListView today = homework.findViewById(R.id.tab1).findViewById(R.id.listView);
        until(homework, () -> today.getChildAt(0).findViewById(R.id.imageView_dot).getVisibility() == View.INVISIBLE);
    }

    /**
     * A reply carrying one gallery picture and one camera photo reaches the server with its text
     * and two image names. It then appears as the last row on the content screen.
     */
    @Test
    public void replyWithAGalleryPictureAndAPhotoShowsOnTheContentScreen() throws Exception {
        // Without the camera feature the reply screen is not expected to offer a photo, so it is
        // switched on here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        File dcim = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM");
        // Two pictures, red and green, are placed as device images for the gallery to list.
        Ui.deviceImages(Ui.picture(new File(dcim, "flower.jpg"), Color.RED), Ui.picture(new File(dcim, "tree.jpg"), Color.GREEN));
        Activity content = openToday(Robolectric.buildActivity(HomeworkActivity.class).setup().get(), new Intent[1]);
        ListView rows = content.findViewById(R.id.listView);
        until(content, () -> rows.getChildCount() == 3);

        content.findViewById(R.id.btn_reply).performClick();
        Intent request = shadowOf(content).peekNextStartedActivity();
        AppCompatActivity reply = (AppCompatActivity) next(content);
        ((EditText) reply.findViewById(R.id.editText)).setText("已完成 & 100%");
        // Picks the second gallery picture, and the camera then adds a blue photo, so the counter
        // should read 2/5.
        Ui.pickInGallery(reply, 1);
        Ui.takePhoto(reply, Color.BLUE);
        TextView count = reply.findViewById(R.id.textView_media_length);
        GridView tiles = reply.findViewById(R.id.gridView);
        until(reply, () -> count.getText().toString().equals("2/5") && shownImages(tiles) == 2);
        // A loaded picture opens the image browser over both.
        shadowOf(tiles).performItemClick(0);
        DialogFragment browser = Ui.dialog(reply, "MediaBrowserDialog");
        assertEquals(2, ((ViewPager) browser.getDialog().findViewById(R.id.viewpager)).getAdapter().getCount());
        browser.dismiss();

        // Submitting asks for confirmation first; pressing its positive button sends the reply and
        // finishes the screen.
        reply.findViewById(R.id.rightItem).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(reply, reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        // The newly sent reply is the last entry of the replies array.
        JSONArray replies = rule.server.array("replies");
        JSONObject sent = replies.getJSONObject(replies.length() - 1);
        assertEquals("已完成 & 100%", sent.getString("content"));
        // Image names are stored as one comma-separated string, so two pictures split into two
        // parts.
        assertEquals(2, sent.getString("images").split(",").length);

        // Returns the reply screen's RESULT_OK to the content screen, which reloads its rows.
        shadowOf(content).receiveResult(request, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        // The list scrolls to the newest entry, the last child.
        until(content, () -> rows.getAdapter().getCount() == 4 && rows.getLastVisiblePosition() == 3
                && shownImages(rows.getChildAt(rows.getChildCount() - 1)) == 2);
        // The ampersand in the typed text comes back unchanged in the drawn row as well as on the
        // server.
        List<String> shown = texts(rows, R.id.textView_text);
        assertEquals("已完成 & 100%", shown.get(shown.size() - 1));
    }

    /** The reply screen as the content screen of homework 501 starts it, with that text typed. */
    private static AppCompatActivity reply(String text) {
        // The homeworkId extra is the only input the reply screen needs here; no content screen is
        // running behind it.
        AppCompatActivity reply = Robolectric.buildActivity(HomeworkReplyActivity.class, new Intent().putExtra("homeworkId", 501)).setup().get();
        ((EditText) reply.findViewById(R.id.editText)).setText(text);
        return reply;
    }

    /** The texts of the image tiles of the homework (first row) on its content screen. */
    private static String tiles(Activity content) {
        // Only the first row is inspected, because that row holds the homework and its image grid.
        GridView grid = ((ListView) content.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.gridView);
        StringBuilder tiles = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            // A loaded tile shows its ImageView and gives 图; otherwise the tile's text is used,
            // such as 加载失败 for a failed load.
            tiles.append(tile.findViewById(R.id.imageView).getVisibility() == View.VISIBLE ? "图" : ((TextView) tile.findViewById(R.id.textView)).getText()).append(' ');
        }
        // Trimming drops the trailing space, so two tiles read like "图 加载失败".
        return tiles.toString().trim();
    }

    /**
     * The third homework's first image downloads and its second fails. After the image file is
     * removed from the server, reopening shows the same tiles, because the cached copy is used.
     */
    @Test
    public void downloadedImagesAreCachedAndAMissingOneShowsFailed() throws Exception {
        HomeworkActivity homework = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        ((TabHost) homework.findViewById(R.id.tabhost)).setCurrentTab(2);
        ListView all = homework.findViewById(R.id.tabAll).findViewById(R.id.listView);
        until(homework, () -> all.getChildCount() == 3);
        shadowOf(all).performItemClick(2);
        Activity content = next(homework);
        // The first tile shows its picture and the second shows the failure text.
        until(content, () -> tiles(content).equals("图 加载失败"));
        // Finishing the content screen leaves the list screen alive, so its list can be tapped
        // again below.
        content.finish();

        // Gone from the server, the image still shows from the cache.
        rule.server.object("imageFiles").remove("/hw-c.png");
        shadowOf(all).performItemClick(2);
        Activity again = next(homework);
        until(again, () -> tiles(again).equals("图 加载失败"));
    }

    /**
     * A large camera photo is downsampled for the browser. Recreating the reply screen drops the
     * browser dialog but keeps the gallery dialog.
     */
    @Test
    public void theGalleryBrowserShowsACameraPhotoAtScreenSizeAndClosesWhenTheScreenIsRecreated() throws Exception {
        // The photo is 2560 by 1920 pixels, far wider than the test display, so decoding it at
        // full size would fail the width check.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(2560, 1920, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Ui.deviceImages(photo);
        ActivityController<HomeworkReplyActivity> controller = Robolectric.buildActivity(HomeworkReplyActivity.class,
                new Intent().putExtra("homeworkId", 501)).setup();
        HomeworkReplyActivity reply = controller.get();
        // The album button opens GalleryDialog, which lists the one device image.
        Ui.addPicture(reply, R.id.btn_album);
        GridView grid = Ui.dialog(reply, "GalleryDialog").getDialog().findViewById(R.id.gridView);
        until(reply, () -> grid.getChildCount() == 1);
        shadowOf(grid).performItemClick(0);
        // Tapping the gallery tile opens BrowserDialog on top of the gallery.
        ViewPager pager = Ui.dialog(reply, "BrowserDialog").getDialog().findViewById(R.id.viewpager);
        until(reply, () -> pager.getChildCount() == 1);
        int width = ((ImageView) pager.getChildAt(0)).getDrawable().getIntrinsicWidth();
        // The decoded width may be at most twice the display width; a 2560-pixel decode on a
        // narrower screen would fail this check.
        assertTrue(width + " wide", width <= 2 * reply.getResources().getDisplayMetrics().widthPixels);

        // recreate destroys and rebuilds the activity, so the fragment manager must be fetched
        // again from the new instance.
        controller.recreate();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // The browser fragment is gone after recreation, while the gallery fragment is restored
        // and still showing.
        until(controller.get(), () -> fragments.findFragmentByTag("BrowserDialog") == null);
        assertTrue(((DialogFragment) fragments.findFragmentByTag("GalleryDialog")).getDialog().isShowing());
    }

    /**
     * The reply screen refuses to send with empty text, and it also refuses when the picked
     * picture failed to load. Neither attempt adds a reply on the server.
     */
    @Test
    public void replyIsRefusedWithoutTextAndWhileAPictureDidNotLoad() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/broken.jpg");
        broken.getParentFile().mkdirs();
        // Text bytes under a .jpg name cannot be decoded, so loading this picture fails.
        Files.write(broken.toPath(), "not a picture".getBytes());
        Ui.deviceImages(broken);
        AppCompatActivity reply = reply("");
        reply.findViewById(R.id.rightItem).performClick();
        // With empty text the alert appears at once, before any upload.
        assertEquals("请输入回复内容！", alert());

        ((EditText) reply.findViewById(R.id.editText)).setText("做完了");
        Ui.pickInGallery(reply, 0);
        View tile = ((GridView) reply.findViewById(R.id.gridView)).getChildAt(0);
        TextView state = tile.findViewById(R.id.textView_loading);
        // The tile's loading label becomes visible and reads 加载失败 once decoding fails.
        until(reply, () -> state.getVisibility() == View.VISIBLE && state.getText().toString().equals("加载失败"));
        // A failed tile hides its add icon as well.
        assertEquals(View.INVISIBLE, tile.findViewById(R.id.textView_addicon).getVisibility());
        reply.findViewById(R.id.rightItem).performClick();
        assertEquals("照片未加载！", alert());
        // The replies array still holds three entries, so nothing was stored.
        assertEquals(3, rule.server.array("replies").length());
    }

    @Test
    public void aFailedLastUploadSubmitsNoReply() throws Exception {
        // Loses the file that is uploaded second.
        replyWithTwoPicturesLosing(1);
    }

    @Test
    public void aFailedEarlierUploadSubmitsNoReply() throws Exception {
        // Loses the file that is uploaded first.
        replyWithTwoPicturesLosing(0);
    }

    /** Replies with two pictures after the prepared file of one (0 is uploaded first) is gone. */
    private void replyWithTwoPicturesLosing(int lost) throws Exception {
        // Two decodable pictures, so both tiles load and two prepared upload files are written.
        File dcim = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM");
        Ui.deviceImages(Ui.picture(new File(dcim, "a.jpg"), Color.RED), Ui.picture(new File(dcim, "b.jpg"), Color.GREEN));
        AppCompatActivity reply = reply("做完了");
        Ui.pickInGallery(reply, 0, 1);
        TextView count = reply.findViewById(R.id.textView_media_length);
        GridView tiles = reply.findViewById(R.id.gridView);
        until(reply, () -> count.getText().toString().equals("2/5") && shownImages(tiles) == 2);
        // The prepared files are named by time, so they sort in upload order.
        File[] prepared = new File(reply.getExternalCacheDir(), "upload").listFiles((dir, name) -> name.startsWith("upload"));
        // Sorting by name puts the files in upload order, so prepared[0] is uploaded first.
        Arrays.sort(prepared);
        assertEquals(2, prepared.length);
        // Deleting one prepared file makes that picture's upload fail after the confirmation.
        assertTrue(prepared[lost].delete());

        reply.findViewById(R.id.rightItem).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The other picture is uploaded, the progress closes and nothing is submitted.
        until(reply, () -> rule.server.store.optJSONObject("imageFiles").length() == 4
                && ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        // The reply screen stays open, so the user can try again.
        assertFalse(reply.isFinishing());
        // The replies array still has three entries: no reply was sent.
        assertEquals(3, rule.server.array("replies").length());
    }
}
