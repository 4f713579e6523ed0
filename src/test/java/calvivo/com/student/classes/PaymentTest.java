/*
 * Robolectric tests of the payment order list and the order detail screen, run against the school
 * data SchoolServerRule loads from classes.json. Tests sign in and reach the list either through
 * fromHome or by building each activity with Robolectric controllers through follow. They then
 * open an order row into PaymentDetailActivity. The detail's pay bar opens a dialog tagged
 * PaySelectDialog; pay and choose find it by that tag, pick a method row and press the dialog's
 * own pay button. Tests edit rule.server's stored JSON in place to steer what the screens load,
 * such as an order's status or the school's huifuStatus.
 */
package calvivo.com.student.classes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.home.items.payment.controller.PaymentDetailActivity;
import calvivo.com.student.tabbar.home.items.payment.controller.PaymentListActivity;
import calvivo.com.student.wxapi.WXEntryActivity;
import code.common.controller.MyApplication;

import static calvivo.com.student.SchoolServerRule.alert;
import static calvivo.com.student.SchoolServerRule.next;
import static calvivo.com.student.SchoolServerRule.waitFor;
import static calvivo.com.student.SchoolServerRule.drag;
import static calvivo.com.student.SchoolServerRule.fromHome;
import static calvivo.com.student.classes.Screens.rows;
import static calvivo.com.student.SchoolServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/classes.json");

    @Test
    public void orderListShowsEachOrdersTypeAndStatusAndPages() throws Exception {
        rule.session("13800000001", "1");
        // Ten older orders first, so that the student has 22.
        JSONArray orders = new JSONArray();
        // Ids O00 to O09 get createTime 2023-12-10 to 2023-12-19, all older than the existing 2024
        // orders, so they sort to the end of a newest-first list.
        for (int i = 0; i < 10; i++) {
            orders.put(new JSONObject().put("id", "O0" + i).put("studentId", 1).put("schoolId", 1).put("type", 6)
                    .put("status", 3).put("payAmt", "1.00").put("createTime", "2023-12-1" + i + " 10:00:00"));
        }
        // The existing orders are appended after the ten new ones, and the combined array replaces
        // the stored one; the assertions show the rows still come out newest first, so the stored
        // order does not set the list's order.
        for (int i = 0; i < rule.server.array("orders").length(); i++) orders.put(rule.server.array("orders").get(i));
        rule.server.store.put("orders", orders);
        Activity activity = fromHome("Payment");
        ListView list = activity.findViewById(R.id.listView);
        // 20 rows on the first load: the 12 existing orders plus 8 of the added ones, which leaves
        // 2 for the next page.
        until(activity, () -> list.getAdapter().getCount() == 20);
        assertEquals(Arrays.asList("2024-01-16|等待支付|新报课程|¥1280.00", "2024-01-15|支付成功|押金|¥300.00",
                "2024-01-14|支付成功|转给其他校区|¥0.00", "2024-01-13|支付成功|其他校区转入|¥0.00",
                "2024-01-12|支付成功|转给同学|¥0.00", "2024-01-11|支付成功|同学转入|¥0.00",
                "2024-01-10|支付成功|购买商品|¥60.00", "2024-01-09|支付成功|充值|¥1000.00", "2024-01-08|订单出错|补交|¥150.00",
                "2024-01-07|已过有效期|续费课程|¥900.00", "2024-01-06|已退款|转班|¥80.00", "2024-01-05|支付成功|新生报名|¥500.00"),
                rows(list).subList(0, 12));

        // Pulling up at the end of the list loads the next page.
        list.setSelection(19);
        // The drag is made only after row 19 is the last visible row, so that the pull starts at
        // the end of the list.
        until(activity, () -> list.getLastVisiblePosition() == 19);
        // Starts at (160, 300) on the pullable layout and moves 250 pixels up; the test then
        // expects the remaining 2 orders to be added.
        drag(activity.findViewById(R.id.pullableLayout), 160, 300, 0, -250);
        until(activity, () -> list.getAdapter().getCount() == 22);
        assertEquals("2023-12-10|支付成功|购买商品|¥1.00", rows(list).get(21));
    }

    @Test
    public void detailShowsThePartsOfTheOrdersType() throws Exception {
        rule.session("13800000001", "1");
        Activity activity = fromHome("Payment");
        ListView list = activity.findViewById(R.id.listView);
        // 12 is the whole of this student's orders in the unchanged store, all on one page.
        until(activity, () -> list.getAdapter().getCount() == 12);
        // Each detail() call opens the order at that row and finishes the detail again, so the
        // next call starts from the same list; rows 10, 7, 1 and 8 pick orders of different types,
        // and each type shows different money rows.
        assertEquals(Arrays.asList("订单号|O1002", "订单日期|2024-01-06 10:00", "总价:|¥100.00", "课程转入金额:|¥20.00",
                "使用充值余额:|¥0.00", "待支付金额:|¥80.00", "已退款"), detail(activity, 10));
        assertEquals(Arrays.asList("订单号|O1005", "订单日期|2024-01-09 10:00", "充值金额:|¥1000.00", "赠送金额:|¥100.00",
                "待支付金额:|¥1000.00", "已支付"), detail(activity, 7));
        assertEquals(Arrays.asList("订单号|O1011", "订单日期|2024-01-15 10:00", "合同期|2024-01-15 至 2024-12-31",
                "押金金额:|¥300.00", "待支付金额:|¥300.00", "已支付"), detail(activity, 1));
        assertEquals(Arrays.asList("订单号|O1004", "订单日期|2024-01-08 10:00", "课程|类型|数量|金额",
                "琴房租赁|租赁|订单号：O0901|金额：¥100.00", "画板|商品|订单号：O0902|金额：¥50.00", "总价:|¥150.00",
                "使用充值余额:|¥0.00", "待支付金额:|¥150.00", "订单出错"), detail(activity, 8));
        // An expired order has no bar.
        List<String> expired = detail(activity, 9);
        // The expired order's bar is hidden, so detail() adds no bar text and the last entry is
        // the amount to pay.
        assertEquals("待支付金额:|¥900.00", expired.get(expired.size() - 1));
    }

    /** Opens the order of that row: its rows, then the bar's text if the bar shows; a paid bar offers nothing. */
    private static List<String> detail(Activity list, int row) throws Exception {
        shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(row);
        PaymentDetailActivity detail = (PaymentDetailActivity) next(list);
        ListView rows = detail.findViewById(R.id.listView);
        until(detail, () -> rows.getAdapter().getCount() > 0);
        List<String> shown = rows(rows);
        if (detail.findViewById(R.id.relativeLayout_bar).getVisibility() == View.VISIBLE) {
            Button bar = detail.findViewById(R.id.btn_pay);
            shown.add(bar.getText().toString());
            // Pressing the bar of a paid, refunded or failed order and draining the main looper
            // must leave no PaySelectDialog, which the next assertion checks.
            bar.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(detail.getSupportFragmentManager().findFragmentByTag("PaySelectDialog"));
        }
        // Finishing the detail brings the next detail() call back to the same list activity.
        detail.finish();
        return shown;
    }

    @Test
    public void unpaidOrderPaysThroughAlipayAndShowsPaidOnReturn() throws Exception {
        // What the system does at the process start for the manifest's provider.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "calvivo.com.student.lifecycle-process");
        rule.session("13800000001", "1");
        // Controllers are used instead of fromHome so that the test can later pause, stop and
        // restart the whole stack of activities.
        ActivityController<?> home = Robolectric.buildActivity(TabbarActivity.class).setup();
        GridView grid = home.get().findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() == 6);
        // The grid is first waited on for its 6 cells; cell 4 starts the payment list, which
        // follow then builds.
        shadowOf(grid).performItemClick(4);
        ActivityController<?> list = follow(home.get());
        ListView orders = list.get().findViewById(R.id.listView);
        until(list.get(), () -> orders.getAdapter().getCount() == 12);
        shadowOf(orders).performItemClick(0);
        ActivityController<?> controller = follow(list.get());
        PaymentDetailActivity detail = (PaymentDetailActivity) controller.get();
        ListView rows = detail.findViewById(R.id.listView);
        until(detail, () -> rows.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("订单号|O1012", "订单日期|2024-01-16 09:30", "课程|类型|数量|金额", "钢琴(初级)|一对一|数量：10节|合计：¥800",
                "美术A班|集体课|数量：2期(12节)|合计：¥400", "琴房租赁|租赁|数量：5节|合计：¥50", "画板|商品|数量：1|合计：¥50",
                "总价:|¥1300.00", "使用充值余额:|¥20.00", "待支付金额:|¥1280.00"), rows(rows));

        ListView methods = pay(detail);
        assertEquals(Arrays.asList("微信支付", "支付宝支付"), rows(methods));
        choose(detail, methods, 1);
        // Choosing row 1, Alipay, has to end in an activity start, so the test waits for one and
        // then takes its intent off the shadow's queue.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent alipay = shadowOf(detail).getNextStartedActivity();
        JSONObject order = rule.server.find("orders", "id", "O1012");
        // The intent's data joins a fixed Alipay scheme URL with the qrCode the server saved on
        // the order, and the order is still unpaid (status 0) when Alipay is launched.
        assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode=" + order.getString("qrCode"), alipay.getDataString());
        assertEquals(0, order.getInt("status"));

        // Paid in Alipay (the test's own edit of the stand-in), then back to the app.
        order.put("status", 3);
        // Pausing and stopping all three activities, then letting a second pass on the main
        // looper, models leaving the app; the resumed detail is then expected to show the paid
        // status.
        for (ActivityController<?> c : Arrays.asList(controller, list, home)) c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
        Button bar = detail.findViewById(R.id.btn_pay);
        until(detail, () -> bar.getText().toString().equals("已支付"));
        // A paid order's bar must not open the method dialog again.
        bar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("PaySelectDialog"));
    }

    @Test
    public void payMethodsFollowTheSchoolsSetting() throws Exception {
        rule.session("13800000001", "1");
        // As MainActivity does at the start.
        ((MyApplication) RuntimeEnvironment.getApplication()).initSDK();
        Activity activity = fromHome("Payment");
        ListView list = activity.findViewById(R.id.listView);
        until(activity, () -> list.getAdapter().getCount() == 12);
        // Each section below changes huifuStatus in this record and then opens the unpaid order
        // afresh, so the new detail works from the new value.
        JSONObject setting = rule.server.find("payMethods", "schoolId", 1);

        setting.put("huifuStatus", 8);
        PaymentDetailActivity detail = unpaid(activity);
        ListView methods = pay(detail);
        assertEquals(Arrays.asList("支付宝支付"), rows(methods));
        // Paid meanwhile elsewhere: the server refuses the payment, and nothing goes to Alipay.
        rule.server.find("orders", "id", "O1012").put("status", 3);
        choose(detail, methods, 0);
        assertEquals("订单不是待支付状态", alert());
        assertNull(shadowOf(detail).getNextStartedActivity());
        // The order is put back to unpaid so that the later sections can open it as unpaid again.
        rule.server.find("orders", "id", "O1012").put("status", 0);

        setting.put("huifuStatus", 2);
        detail = unpaid(activity);
        methods = pay(detail);
        assertEquals(Arrays.asList("微信支付"), rows(methods));
        // The mini program through the WeChat SDK, which finds no WeChat here and starts nothing.
        choose(detail, methods, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(0, rule.server.find("orders", "id", "O1012").getInt("status"));

        // With huifuStatus 0, pressing the bar ends in the request-failed alert instead of a
        // method list.
        setting.put("huifuStatus", 0);
        unpaid(activity).findViewById(R.id.btn_pay).performClick();
        assertEquals("请求支付失败", alert());
    }

    @Test
    public void theOfferedMethodsStayWhenTheSystemRestoresTheScreen() throws Exception {
        rule.session("13800000001", "1");
        Activity activity = fromHome("Payment");
        ListView list = activity.findViewById(R.id.listView);
        until(activity, () -> list.getAdapter().getCount() == 12);
        shadowOf(list).performItemClick(0);
        ActivityController<?> detail = follow(activity);
        ListView rows = detail.get().findViewById(R.id.listView);
        until(detail.get(), () -> rows.getAdapter().getCount() > 0);
        List<String> offered = rows(pay((PaymentDetailActivity) detail.get()));

        // recreate() destroys the activity and rebuilds it from its saved state; the dialog
        // fragment comes back by its tag, and its list has to show the same methods as before.
        detail.recreate();
        DialogFragment restored = (DialogFragment) ((PaymentDetailActivity) detail.get()).getSupportFragmentManager().findFragmentByTag("PaySelectDialog");
        assertEquals(offered, rows(restored.getDialog().findViewById(R.id.listView)));
    }

    @Test
    public void returnFromTheMiniProgramOpensTheOrderList() throws Exception {
        rule.session("13800000001", "1");
        ((MyApplication) RuntimeEnvironment.getApplication()).initSDK();
        // The mini program's answer as WeChat sends it: the SDK's channel, and WeChat's mark on it.
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        // extMsg "isPay" is the value the entry activity gets back; with it, the entry opens the
        // orders list and finishes itself.
        resp.extMsg = "isPay";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "calvivo.com.student";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // send turns args into an activity start aimed at calvivo.com.student, and the test takes
        // that intent from the application's queue.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        answer.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // Building the entry with the answer intent runs its creation and the SDK's handling of
        // the response.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        Activity orders = next(entry);
        assertTrue(orders instanceof PaymentListActivity);
        assertTrue(entry.isFinishing());
        ListView list = orders.findViewById(R.id.listView);
        until(orders, () -> list.getAdapter().getCount() == 12);
    }

    /** Opens the unpaid order (the list's first row). */
    private static PaymentDetailActivity unpaid(Activity list) throws Exception {
        // Row 0 is the newest order, O1012, the one left unpaid in the store.
        shadowOf((ListView) list.findViewById(R.id.listView)).performItemClick(0);
        PaymentDetailActivity detail = (PaymentDetailActivity) next(list);
        ListView rows = detail.findViewById(R.id.listView);
        until(detail, () -> rows.getAdapter().getCount() > 0);
        return detail;
    }

    /** Presses pay; the methods offered. */
    private static ListView pay(PaymentDetailActivity detail) throws Exception {
        detail.findViewById(R.id.btn_pay).performClick();
        // The dialog may not be added yet when performClick returns, so it is looked up only after
        // waitFor sees it.
        waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("PaySelectDialog") != null);
        return ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("PaySelectDialog")).getDialog().findViewById(R.id.listView);
    }

    /**
     * Picks a method row, then presses the dialog's own btn_pay, which has the same id as the
     * detail's bar; looking the button up in the dialog keeps the two apart.
     */
    private static void choose(PaymentDetailActivity detail, ListView methods, int row) {
        shadowOf(methods).performItemClick(row);
        ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("PaySelectDialog")).getDialog().findViewById(R.id.btn_pay).performClick();
    }

    /** Starts, as the system does, the activity that this one started. */
    private static ActivityController<?> follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Loads the class named by the intent's component and runs it through setup() with that
        // intent, so the test holds a controller for its lifecycle.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }
}
