/*
 * Drives the remark screen under Robolectric against a SchoolServerRule loaded from homework.json,
 * and checks what its three tabs list and how each row is drawn. setUp turns the TODAY and
 * YESTERDAY placeholders into real dates, opens a session and only then builds the activity, so
 * the first load sees dated rows. Each test waits with until for the screen to reach a state and
 * reads rows through Ui's helpers and the local flowers and contents. Side effects are checked in
 * the server's store, such as the isRead flags the screen sets, or in a proxied WeChat API that
 * records share requests.
 */
package calvivo.com.student.homework;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.tabbar.home.items.remark.controller.RemarkActivity;
import calvivo.com.student.tabbar.home.items.remark.model.RemarkListData;
import code.common.controller.MyApplication;

import static calvivo.com.student.homework.Ui.texts;
import static calvivo.com.student.homework.Ui.shownImages;
import static calvivo.com.student.SchoolServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemarkJobsTest {

    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/homework.json");

    private RemarkActivity remarks;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity is built, because the createTime placeholders decide
        // whether a remark lands in the today tab or the yesterday tab.
        Ui.dated(rule.server);
        rule.session("13800000001", "1");
        remarks = Robolectric.buildActivity(RemarkActivity.class).setup().get();
    }

    /**
     * Every tab holds its own view with the id listView, so the search starts from the tab's
     * container; a search over the whole activity could return another tab's list.
     */
    private ListView list(int tab) {
        return remarks.findViewById(tab).findViewById(R.id.listView);
    }

    /** The flowers a row shows: 花 earned, 灰 not; empty when the row has none. */
    static String flowers(View row) {
        // A row whose star layout is hidden yields "" rather than five 灰, so a remark without a
        // score stays distinguishable from one whose flowers are all grey.
        if (row.findViewById(R.id.linearLayout_star).getVisibility() != View.VISIBLE) return "";
        // Drawables loaded from one resource share a ConstantState, so comparing states tells
        // whether an ImageView shows the flower mipmap even though each getDrawable call returns
        // its own object.
        Drawable.ConstantState flower = row.getResources().getDrawable(R.mipmap.flower, null).getConstantState();
        StringBuilder shown = new StringBuilder();
        // Images are read left to right, so a score of 3 reads 花花花灰灰.
        for (int id : new int[]{R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5}) {
            shown.append(flower.equals(((ImageView) row.findViewById(id)).getDrawable().getConstantState()) ? "花" : "灰");
        }
        return shown.toString();
    }

    /** The texts of the list's remarks, shown or not. */
    private static List<String> contents(ListView list) {
        List<String> contents = new ArrayList<>();
        // Counts adapter items rather than child views, so rows not yet scrolled into view are
        // included. A null adapter, before the first load, gives an empty list, and until keeps
        // polling past it.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            contents.add(((RemarkListData) list.getAdapter().getItem(i)).content);
        }
        return contents;
    }

    private boolean isRead(int id) {
        // Assumes the store's comments array is ordered by id starting at 1, so comment 4 sits at
        // index 3.
        return rule.server.store.optJSONArray("comments").optJSONObject(id - 1).optInt("isRead") == 1;
    }

    @Test
    public void tabsShowRemarksWithFlowersAndImagesMarkDrawnOnesReadAndTheFilterNarrowsAll() throws Exception {
        ListView today = list(R.id.tab1);
        // Rows can appear before the first row's picture loads and before comment 1 is flagged
        // read, so the test waits for all three together.
        until(remarks, () -> today.getChildCount() == 2 && shownImages(today.getChildAt(0)) == 1 && isRead(1));
        assertEquals(List.of("作品很有创意", "上课认真"), texts(today, R.id.textView_text));
        assertEquals(List.of("作品展示", "课堂点评"), texts(today, R.id.textView_type));
        // The first remark has no score and the second has 3.
        assertEquals("", flowers(today.getChildAt(0)));
        assertEquals("花花花灰灰", flowers(today.getChildAt(1)));
        assertEquals(View.VISIBLE, today.getChildAt(1).findViewById(R.id.textView_news).getVisibility());

        TabHost tabs = remarks.findViewById(R.id.tabhost);
        // Switching tabs makes the yesterday list load, and the wait also covers comment 3 being
        // marked read.
        tabs.setCurrentTab(1);
        ListView yesterday = list(R.id.tab2);
        until(remarks, () -> yesterday.getChildCount() == 1 && isRead(3));
        assertEquals("花花花花花", flowers(yesterday.getChildAt(0)));

        tabs.setCurrentTab(2);
        ListView all = list(R.id.tabAll);
        // The all tab holds the remarks of both other tabs plus one more, four in all.
        until(remarks, () -> contents(all).equals(List.of("作品很有创意", "上课认真", "进步很大", "表演精彩")));
        // The last one is marked read once it is scrolled into view.
        assertFalse(isRead(4));
        // Selecting position 3 scrolls the fourth row into view, and that is what flags comment 4
        // read.
        all.setSelection(3);
        until(remarks, () -> isRead(4));
        // Filtering by the class 美术一班 leaves the first and fourth remarks; Ui.filter passes the
        // result back through a parcel as the system would.
        Ui.filter(remarks, "美术一班");
        until(remarks, () -> contents(all).equals(List.of("作品很有创意", "表演精彩")));
    }

    /**
     * Reusing one row view for rows 0, 1 and 2 shows that getView resets the flowers on every
     * call. Going from no score to 3 must show the star layout again, and going from 3 to 5 must
     * turn the last two images into flowers.
     */
    @Test
    public void flowersOfRecycledRowsFollowTheirOwnScore() throws Exception {
        TabHost tabs = remarks.findViewById(R.id.tabhost);
        tabs.setCurrentTab(2);
        ListView all = list(R.id.tabAll);
        until(remarks, () -> contents(all).size() == 4);
        // A row view is reused for the rows below it, as the list does when scrolling:
        // 作品很有创意 (no score), 上课认真 (3), 进步很大 (5).
        View row = all.getAdapter().getView(0, null, all);
        assertEquals("", flowers(all.getAdapter().getView(0, row, all)));
        assertEquals("花花花灰灰", flowers(all.getAdapter().getView(1, row, all)));
        assertEquals("花花花花花", flowers(all.getAdapter().getView(2, row, all)));
        // Rows of the all tab keep the share button hidden, while a today row reused below shows
        // it.
        assertEquals(View.GONE, row.findViewById(R.id.btn_share).getVisibility());

        ListView today = list(R.id.tab1);
        tabs.setCurrentTab(0);
        until(remarks, () -> today.getChildCount() == 2);
        // Within the today tab, position 0's view is also reused for position 1.
        View first = today.getAdapter().getView(0, null, today);
        assertEquals("花花花灰灰", flowers(today.getAdapter().getView(1, first, today)));
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_share).getVisibility());
    }

    /**
     * Sharing goes through MyApplication.mIWXAPI for a text remark and through a started activity
     * for an image remark, so the test checks both routes.
     */
    @Test
    public void shareToWeChatFromTheRow() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // initSDK must run first so that mIWXAPI holds the real SDK object the proxy wraps.
        app.initSDK();
        IWXAPI sdk = app.mIWXAPI;
        // The SDK as it is, with its sendReq calls and answers noted.
        List<Object> sent = new ArrayList<>();
        // The dynamic proxy forwards each call to the real SDK; for sendReq it appends the request
        // and then the returned value, so each such call adds two entries.
        app.mIWXAPI = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (proxy, method, args) -> {
            Object result = method.invoke(sdk, args);
            if (method.getName().equals("sendReq")) sent.addAll(List.of(args[0], result));
            return result;
        });
        ListView today = list(R.id.tab1);
        // Waiting for the first row's picture matters because the image share hands over the
        // cached picture file.
        until(remarks, () -> today.getChildCount() == 2 && shownImages(today.getChildAt(0)) == 1);

        // A text remark goes to the SDK, which finds no WeChat app and sends nothing.
        today.getChildAt(1).findViewById(R.id.btn_share).performClick();
        Ui.dialog(remarks, "ShareDialog").getDialog().findViewById(R.id.btn_weixin).performClick();
        // Two entries mean exactly one sendReq call.
        assertEquals(2, sent.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals("上课认真", ((WXTextObject) req.message.mediaObject).text);
        assertEquals("课堂点评", req.message.description);
        // Text remarks target the timeline scene.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertFalse((Boolean) sent.get(1));

        // An image remark is handed to WeChat's timeline screen with its cached picture.
        until(remarks, () -> remarks.getSupportFragmentManager().findFragmentByTag("ShareDialog") == null);
        today.getChildAt(0).findViewById(R.id.btn_share).performClick();
        Ui.dialog(remarks, "ShareDialog").getDialog().findViewById(R.id.btn_weixin).performClick();
        // Image remarks bypass sendReq: the app starts WeChat's timeline activity with an
        // ACTION_SEND_MULTIPLE intent.
        Intent share = shadowOf(remarks).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("作品展示", share.getStringExtra("Kdescription"));
        ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, images.size());
        // The picture is exposed through the app's file provider rather than as a file path, and
        // the URI ends in the cached image's name.
        assertTrue(images.get(0).toString().startsWith("content://calvivo.com.student.fileprovider/"));
        assertTrue(images.get(0).toString().endsWith("/images/hw-c.png"));
    }
}
