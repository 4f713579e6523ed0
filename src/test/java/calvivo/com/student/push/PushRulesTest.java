/*
 * Checks the push-message and badge tables through MySQL's static calls, and then
 * HomeworkActivity.parserPush on the answer it is handed. Every test starts from the store that
 * SchoolServerRule loads from push.json. The insert helper fixes the fields that the list tests
 * don't vary, and texts joins each listed row as "message/read", so both order and read state
 * compare as one string.
 */
package calvivo.com.student.push;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calvivo.com.student.SchoolServerRule;
import calvivo.com.student.tabbar.home.items.homework.controller.list.HomeworkActivity;
import code.common.model.MySQL;

import static calvivo.com.student.push.PushJobsTest.answer;
import static calvivo.com.student.push.PushJobsTest.badges;
import static calvivo.com.student.push.PushJobsTest.daysAgo;
import static calvivo.com.student.push.PushJobsTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** MySQL's rules (the database the application opens) and parserPush's counting. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    @Rule
    public SchoolServerRule rule = new SchoolServerRule("src/test/resources/push.json");

    /**
     * Fills only id, student, school, isShow, text and createTime; the other arguments stay fixed,
     * with zeros for the trailing flags and null for the last value.
     */
    static void insert(String id, int student, int school, int isShow, String text, String time) {
        MySQL.insertPushMessage(id, 1, school, student, "通知", text, time, isShow, 0, 0, 0, null);
    }

    static List<String> texts(long student, int school) {
        List<String> texts = new ArrayList<>();
        // Keeps findPushMessage's row order, so an expected string such as "[晚/0, 早/0]" also
        // asserts newest-first ordering.
        for (Object row : MySQL.findPushMessage(student, school)) texts.add(((Map) row).get("message") + "/" + ((Map) row).get("read"));
        return texts;
    }

    @Test
    public void messagesAreListedNewestFirstCountedReadAndSoftDeletedPerStudentAndSchool() {
        // Each of rows 3 to 5 misses texts(2, 1) for a single reason: 3 has isShow 0, 4 is school
        // 2, and 5 is student 3.
        insert("1", 2, 1, 1, "早", "2024-05-01 09:00:00");
        insert("2", 2, 1, 1, "晚", "2024-05-02 09:00:00");
        insert("3", 2, 1, 0, "静默", "2024-05-03 09:00:00");
        insert("4", 2, 2, 1, "别校", "2024-05-04 09:00:00");
        insert("5", 3, 1, 1, "别人", "2024-05-05 09:00:00");
        // 晚 (05-02) comes before 早 (05-01), so the list is ordered newest first.
        assertEquals("[晚/0, 早/0]", texts(2, 1).toString());
        // Only the two shown rows count; the silent row 3 is unread but not counted.
        assertEquals(2, MySQL.findPushMessageNoReadCount(2, 1));
        // The maximum spans every student and school: it is row 5's time, from student 3.
        assertEquals("2024-05-05 09:00:00", MySQL.findPushMessageMaxCreateTime());
        // The existence check ignores isShow. It matches id and student, so row 3 is found for
        // student 2 but not for student 3.
        assertTrue(MySQL.isPushMessageExisted("3", 2));
        assertFalse(MySQL.isPushMessageExisted("3", 3));

        MySQL.updatePushMessage(2, 1);
        assertEquals("[晚/1, 早/1]", texts(2, 1).toString());
        assertEquals(0, MySQL.findPushMessageNoReadCount(2, 1));
        // Marking read touched only school 1, so the unread row 4 at school 2 still counts.
        assertEquals(1, MySQL.findPushMessageNoReadCount(2, 2));

        MySQL.updatePushMessageDelete(2, 1);
        assertEquals("[]", texts(2, 1).toString());
        assertEquals("[别校/0]", texts(2, 2).toString());
        // After the soft delete the rows drop out of the list but still exist.
        assertTrue(MySQL.isPushMessageExisted("1", 2));
    }

    @Test
    public void purgeRemovesOnlySoftDeletedMessagesOlderThan20Days() {
        // The only differences between rows 1 and 2 are the daysAgo value (21 against 19) and,
        // through it, which side of 20 days they fall on.
        MySQL.insertPushMessage("1", 1, 1, 2, "通知", "", "2024-05-01 09:00:00", 1, 0, 1, 1, daysAgo(21));
        MySQL.insertPushMessage("2", 1, 1, 2, "通知", "", "2024-05-01 09:00:00", 1, 0, 1, 1, daysAgo(19));
        insert("3", 2, 1, 1, "", "2024-01-01 09:00:00");
        MySQL.deletePushMessage();
        assertFalse(MySQL.isPushMessageExisted("1", 2));
        assertTrue(MySQL.isPushMessageExisted("2", 2));
        // Row 3 survives although it was created in January, so the purge goes by the daysAgo
        // value and not by createTime.
        assertTrue(MySQL.isPushMessageExisted("3", 2));
    }

    @Test
    public void badgesAreKeptPerStudentAndSchoolAndOnlyUpdatedWhereARowExists() {
        assertNull(MySQL.findBadge(2, 1));
        MySQL.insertBadge(2, 1, 1, 2, 3, 4);
        MySQL.insertBadge(2, 2, 0, 0, 0, 1);
        MySQL.updateBadge(2, 1, 0, 2, 3, 5);
        MySQL.updateBadge(3, 1, 9, 9, 9, 9);
        assertEquals("0,2,3,5", badges(2, 1));
        assertEquals("0,0,0,1", badges(2, 2));
        assertNull(MySQL.findBadge(3, 1));
        assertEquals(2, MySQL.findAllBadge().size());
    }

    @Test
    public void parserPushAddsSilentMessagesToTheBadgesOfTheirStudentAndSchool() throws Exception {
        rule.session("13800000002", "2");
        HomeworkActivity activity = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        MySQL.insertBadge(2, 1, 5, 1, 0, 0);
        // Expected result: (3,2) had no badge and gets 2,0,0,1 from messages 1 to 3, whose fifth
        // arguments are 1, 1 and 6. Row (2,1) goes from 5,1,0,0 to 5,2,1,0 through messages 4 and
        // 5, whose fifth arguments are 2 and 3. Only message 6, whose fourth argument is 1,
        // becomes an unread listed message.
        activity.parserPush(answer(
                message(1, 3, 2, 0, 1, "2024-05-01 09:00:00"),
                message(2, 3, 2, 0, 1, "2024-05-01 09:01:00"),
                message(3, 3, 2, 0, 6, "2024-05-01 09:02:00"),
                message(4, 2, 1, 0, 2, "2024-05-01 09:03:00"),
                message(5, 2, 1, 0, 3, "2024-05-01 09:04:00"),
                message(6, 2, 1, 1, 0, "2024-05-01 09:05:00")));
        // Homework of another student leaves the homework screen and its count alone.
        assertEquals("5,2,1,0", badges(2, 1));
        assertEquals("2,0,0,1", badges(3, 2));
        assertEquals(1, MySQL.findPushMessageNoReadCount(2, 1));
    }
}
