/*
 * Robolectric tests drive the student app's push handling against a fake school server that
 * SchoolServerRule loads from push.json. Each test logs in with rule.session, builds
 * TabbarActivity or one of the list screens, and changes the server's "messages" store. It then
 * broadcasts a JPush arrival or calls parserPush directly, and waits for badges, list contents or
 * reload counts. The helpers build message and answer JSON, read a home cell's badge through the
 * grid adapter, and read stored counts with MySQL.findBadge. The static GlobalCode.schoolArr and
 * the MySQL tables are shared between the app and these checks.
 */
package calvivo.com.student.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import calvivo.com.student.R;
import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.home.items.askforleave.controller.AskForLeaveListActivity;
import calvivo.com.student.tabbar.home.items.homework.controller.list.HomeworkActivity;
import calvivo.com.student.tabbar.home.items.payment.controller.PaymentListActivity;
import calvivo.com.student.tabbar.home.items.remark.controller.RemarkActivity;
import calvivo.com.student.tabbar.home.model.HomeItemCell;
import cn.jpush.android.service.JPushMessageReceiver;
import code.common.model.MySQL;
import code.common.other.GlobalCode;
import schoolserver.SchoolServer;

import static calvivo.com.student.SchoolServerRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner lets the activities, views and broadcasts run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets its own rule and a server
     * reloaded from push.json.
     */
    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/push.json");

    /** A notification as the JPush service delivers it: a broadcast to the app's receiver. */
    static void notificationArrives() {
        // setPackage limits the broadcast to the app's own receivers, and KIND_ARRIVED marks it as
        // an arrived notification.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage("calvivo.com.student").putExtra(JPushMessageReceiver.EXTRA_KIND, JPushMessageReceiver.KIND_ARRIVED));
    }

    /**
     * Builds one push record with companyId fixed at 1, title "通知" and text "消息" plus the id, so
     * message(21, 2, 1, 0, 1, t) carries "消息21".
     */
    static JSONObject message(int id, int student, int school, int isShow, int type, String time) throws Exception {
        return new JSONObject().put("id", id).put("targetId", student).put("schoolId", school).put("companyId", 1)
                .put("isShow", isShow).put("type", type).put("title", "通知").put("message", "消息" + id).put("createTime", time);
    }

    /** The push list's answer (D2) with these messages. */
    static String answer(JSONObject... messages) throws Exception {
        // data holds one inner array with the messages, so answer(m1, m2) yields data [[m1, m2]]
        // with error 0.
        return new JSONObject().put("error", 0).put("msg", "").put("data", new JSONArray().put(new JSONArray(messages))).toString();
    }

    /**
     * Appends a record with isShow 0 to the server's store, so the next push fetch returns it.
     */
    void addSilent(int id, int student, int school, int type, String time) throws Exception {
        rule.server.array("messages").put(message(id, student, school, 0, type, time));
    }

    /** The badge a home cell shows, "" when none. */
    static String cellBadge(GridView grid, String name) {
        // Searches the cells by name. getView with a null convertView inflates a fresh cell, so it
        // reflects the adapter's current data.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((HomeItemCell) grid.getAdapter().getItem(i)).name.equals(name)) {
                View cell = grid.getAdapter().getView(i, null, grid);
                return cell.findViewById(R.id.layout_badge).getVisibility() == View.VISIBLE
                        ? ((TextView) cell.findViewById(R.id.textView_badge)).getText().toString() : "";
            }
        }
        // null means no cell has that name, which is kept apart from "" for a cell with no badge.
        return null;
    }

    /** homework,comment,leave,payment of a student and school. */
    static String badges(long student, int school) {
        // A key missing from the map concatenates as "null". Four counts read as "0,1,1,1".
        Map badge = MySQL.findBadge(student, school);
        return badge.get("homework") + "," + badge.get("comment") + "," + badge.get("leave") + "," + badge.get("payment");
    }

    @Test
    public void homeListsShownMessagesThenMarksReadAndClears() throws Exception {
        rule.session("13800000002", "2");
        // A time without the hour shows as it came.
        rule.server.array("messages").getJSONObject(0).put("createTime", "2024-04-28");
        TabbarActivity activity = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        View msgTab = activity.mTabHost.getTabWidget().getChildTabViewAt(1);
        View tabBadge = msgTab.findViewById(R.id.layout_badge);
        // The tab badge appears once the startup fetch has stored the fixture's messages.
        SchoolServerRule.waitFor(() -> tabBadge.getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) msgTab.findViewById(R.id.badge)).getText().toString());

        msgTab.performClick();
        ListView list = activity.findViewById(R.id.listView);
        until(activity, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("周六上午开放日", ((Map) list.getAdapter().getItem(0)).get("message"));
        assertEquals("五一假期停课三天", ((Map) list.getAdapter().getItem(1)).get("message"));
        // The list order differs from the server's: the first stored message, given a date-only
        // time, is shown in row 1.
        assertEquals("发表于2024-04-28", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textView_time)).getText().toString());
        // Opening the message tab marks the messages read, so its badge hides.
        assertEquals(View.GONE, tabBadge.getVisibility());

        activity.mNavigationBarRight.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("消息将全部清空？", shadowOf(dialog).getMessage().toString());
        // Confirming the "clear all" dialog empties the list, and the no-data image shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View nodata = activity.findViewById(R.id.imageView_nodata);
        until(activity, () -> nodata.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void notificationOnHomeAddsBadgesToCellsAndHeader() throws Exception {
        rule.session("13800000002", "2");
        // Keeps only the first fixture message, so the tab badge starts from a single message.
        rule.server.store.put("messages", new JSONArray().put(rule.server.array("messages").get(0)));
        // Registers two children, student 2 at school 1 and student 3 at school 2, in the static
        // school list.
        for (String[] pair : new String[][]{{"2", "1"}, {"3", "2"}}) {
            Map<String, String> map = new HashMap<>();
            map.put("studentId", pair[0]);
            map.put("schoolId", pair[1]);
            GlobalCode.schoolArr.add(map);
        }
        TabbarActivity activity = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        View tabBadge = activity.mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.layout_badge);
        SchoolServerRule.waitFor(() -> tabBadge.getVisibility() == View.VISIBLE);
        View header = activity.findViewById(R.id.imageView_badge);
        assertEquals(View.GONE, header.getVisibility());

        // Student 2 at school 1 gets types 1, 1, 2, 3 and 6, so Homework expects 2 and Remark,
        // AskForLeave and Payment expect 1 each. Id 26 is the other child's, so no cell counts it.
        addSilent(21, 2, 1, 1, "2024-05-08 10:00:00");
        addSilent(22, 2, 1, 1, "2024-05-08 10:01:00");
        addSilent(23, 2, 1, 2, "2024-05-08 10:02:00");
        addSilent(24, 2, 1, 3, "2024-05-08 10:03:00");
        addSilent(25, 2, 1, 6, "2024-05-08 10:04:00");
        addSilent(26, 3, 2, 1, "2024-05-08 10:05:00");
        notificationArrives();
        GridView grid = activity.findViewById(R.id.gridView);
        SchoolServerRule.waitFor(() -> "2".equals(cellBadge(grid, "Homework")));
        assertEquals("1", cellBadge(grid, "Remark"));
        assertEquals("1", cellBadge(grid, "AskForLeave"));
        assertEquals("1", cellBadge(grid, "Payment"));
        // Schedule gets no message type here, so it must show "". A null would mean the cell is
        // missing.
        assertEquals("", cellBadge(grid, "Schedule"));
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    @Test
    public void notificationReloadsTheScreenOfItsType() throws Exception {
        rule.session("13800000002", "2");
        // Each screen, the list it loads, and the badges (homework,comment,leave,payment) after one silent
        // message of each type: its own type's count is cleared by the reload.
        Object[][] screens = {
                {HomeworkActivity.class, "/app/student/homework/ajax/list", "0,1,1,1"},
                {RemarkActivity.class, "/app/student/classcomment/ajax/list", "1,0,1,1"},
                {AskForLeaveListActivity.class, "/app/student/ajax/offwork/list", "1,1,0,1"},
                {PaymentListActivity.class, "/app/student/apppayorder/list", "1,1,1,0"}};
        // ++id runs from 31 to 46 over the four screens, and it doubles as the minute, giving
        // times from 10:31:00 to 10:46:00.
        int id = 30;
        for (Object[] screen : screens) {
            AtomicInteger loads = new AtomicInteger();
            // Counts the requests made to this screen's list path and answers each with an empty
            // page.
            rule.server.on((String) screen[1], r -> {
                loads.incrementAndGet();
                return SchoolServer.page(r, new JSONArray());
            });
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
            // Waits for the screen's first load, so a later rise in the count can only come from
            // the notification.
            until(activity, () -> loads.get() > 0);
            // Sets the four counts of student 2 at school 1 to zero, so the expected strings count
            // only the four messages added next.
            MySQL.updateBadge(2, 1, 0, 0, 0, 0);
            int before = loads.get();
            // Types 1, 2, 3 and 6 add one each to homework, comment, leave and payment. The
            // screen's own reload then clears its type back to 0.
            for (int type : new int[]{1, 2, 3, 6}) {
                addSilent(++id, 2, 1, type, "2024-05-09 10:" + id + ":00");
            }
            notificationArrives();
            until(activity, () -> loads.get() > before);
            // The class name in the assertion message identifies which screen failed.
            assertEquals(activity.getClass().getSimpleName(), screen[2], badges(2, 1));
            // Finishing the screen keeps it from reacting to the next screen's notification.
            activity.finish();
        }
    }

    @Test
    public void aRepeatedAnswerIsStoredAndCountedOnceAndOldDeletedMessagesArePurged() throws Exception {
        rule.session("13800000002", "2");
        TabbarActivity activity = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        View msgTab = activity.mTabHost.getTabWidget().getChildTabViewAt(1);
        SchoolServerRule.waitFor(() -> msgTab.findViewById(R.id.layout_badge).getVisibility() == View.VISIBLE);
        // Stores an old record dated 21 days back. The purge that runs during parsing is expected
        // to remove it.
        MySQL.insertPushMessage("1", 1, 1, 2, "通知", "旧消息", "2024-03-01 08:00:00", 1, 0, 1, 1, daysAgo(21));

        // Message 41 is silent and of type 1, so it counts on Homework. Message 42 has isShow 1,
        // so it counts on the message tab.
        String answer = answer(message(41, 2, 1, 0, 1, "2024-05-10 08:00:00"), message(42, 2, 1, 1, 0, "2024-05-10 09:00:00"));
        activity.parserPush(answer);
        // Parsing the same answer twice must not double-count. Homework stays at 1, and the tab
        // reads 3: the fixture's two plus message 42 once.
        activity.parserPush(answer);
        assertEquals("1", cellBadge(activity.findViewById(R.id.gridView), "Homework"));
        assertEquals("3", ((TextView) msgTab.findViewById(R.id.badge)).getText().toString());
        assertFalse(MySQL.isPushMessageExisted("1", 2));
    }

    static String daysAgo(int days) {
        // The long literal keeps days times milliseconds in long arithmetic. 21 days is
        // 1,814,400,000 ms, formatted in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }
}
