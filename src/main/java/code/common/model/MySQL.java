/*
 * Keeps one local SQLite file with two tables: push messages received for a target, and
 * per-student unread counts (badges) for homework, comments, leave and payment. All state is
 * static: init must run before any query or update method, because each uses mSQLiteDatabase
 * directly, and close resets both handles so init can open them again. Query results come back as
 * raw Map objects keyed by the column-name constants, with every value turned into a String. Push
 * messages are soft-deleted by setting isDel and deleteTime, and deletePushMessage later removes
 * those rows for good.
 */
package code.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MySQL {
    private static final String mNAME = "data.db";
    /**
     * The schema version passed to the helper; raising it runs onUpgrade, which only knows the 1
     * to 2 step.
     */
    private static final int mVERSION = 2;
    /**
     * Badge table has no primary key or unique constraint, so one row per student and school pair
     * holds only if callers insert once and update afterwards.
     */
    private static final String kTABLE_BADGE = "badge";
    public static final String kBADGE_FIELD_STUDENT_ID = "studentId";
    public static final String kBADGE_FIELD_SCHOOL_ID = "schoolId";
    public static final String kBADGE_FIELD_HOMEWORK = "homework";
    public static final String kBADGE_FIELD_COMMENT = "comment";
    public static final String kBADGE_FIELD_LEAVE = "leave";
    public static final String kBADGE_FIELD_PAYMENT = "payment";
    /**
     * Push message table; column order here must match the indexes read in findPushMessage.
     */
    private static final String kTABLE_PUSH_MESSAGE = "pushMessage";
    public static final String kPUSH_FIELD_ID = "ID";
    public static final String kPUSH_FIELD_PUSH_ID = "pushId";
    public static final String kPUSH_FIELD_COMPANY_ID = "companyId";
    public static final String kPUSH_FIELD_SCHOOL_ID = "schoolId";
    public static final String kPUSH_FIELD_TARGET_ID = "targetId";
    public static final String kPUSH_FIELD_TITLE = "title";
    public static final String kPUSH_FIELD_MESSAGE = "message";
    public static final String kPUSH_FIELD_CREATETIME = "createTime";
    public static final String kPUSH_FIELD_IS_SHOW = "isShow";
    public static final String kPUSH_FIELD_TYPE = "type";
    public static final String kPUSH_FIELD_READ = "read";
    public static final String kPUSH_FIELD_IS_DEL = "isDel";
    public static final String kPUSH_FIELD_DELETETIME = "deleteTime";

    /**
     * Shared by every static method; null before init and after close.
     */
    public static DatabaseOpenHelper mDatabaseOpenHelper;
    public static SQLiteDatabase mSQLiteDatabase;

    /**
     * Does nothing while a helper exists, so repeated calls keep the first database; if opening
     * for writing throws SQLiteException it falls back to a readable handle.
     */
    public static void init(Context context) {
        if (mDatabaseOpenHelper == null) {
            mDatabaseOpenHelper = new DatabaseOpenHelper(context, mNAME, null, mVERSION);
            try {
                mSQLiteDatabase = mDatabaseOpenHelper.getWritableDatabase();
            }catch (SQLiteException e)
            {
                mSQLiteDatabase = mDatabaseOpenHelper.getReadableDatabase();
            }
        }
    }

    /**
     * Closes the database before the helper and nulls both, which lets a later init create a new
     * helper.
     */
    public static void close() {
        if (mSQLiteDatabase != null) {
            mSQLiteDatabase.close();
            mSQLiteDatabase = null;
        }
        if (mDatabaseOpenHelper != null) {
            mDatabaseOpenHelper.close();
            mDatabaseOpenHelper = null;
        }
    }

    private static class DatabaseOpenHelper extends SQLiteOpenHelper {
        public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs only when the file does not exist yet, and creates both tables at the version 2
         * layout, including payment, so upgrade1To2 never runs on a fresh install.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // ID is the autoincrement key at index 0; the other twelve columns follow in the order
            // findPushMessage reads them, ending with deleteTime at index 12.
            String sqlPushMessage = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s TEXT)", kTABLE_PUSH_MESSAGE, kPUSH_FIELD_ID, kPUSH_FIELD_PUSH_ID, kPUSH_FIELD_COMPANY_ID, kPUSH_FIELD_SCHOOL_ID, kPUSH_FIELD_TARGET_ID, kPUSH_FIELD_TITLE, kPUSH_FIELD_MESSAGE, kPUSH_FIELD_CREATETIME, kPUSH_FIELD_IS_SHOW, kPUSH_FIELD_TYPE, kPUSH_FIELD_READ, kPUSH_FIELD_IS_DEL, kPUSH_FIELD_DELETETIME);
            String sqlBadge = String.format("CREATE TABLE %s (%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER)", kTABLE_BADGE, kBADGE_FIELD_STUDENT_ID, kBADGE_FIELD_SCHOOL_ID, kBADGE_FIELD_HOMEWORK, kBADGE_FIELD_COMMENT, kBADGE_FIELD_LEAVE, kBADGE_FIELD_PAYMENT);
            db.execSQL(sqlPushMessage);
            db.execSQL(sqlBadge);
        }

        /**
         * Only the exact 1 to 2 step is handled; any other version pair leaves the tables
         * unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1 && newVersion == 2) {
                upgrade1To2(db);
            }
        }

        private void upgrade1To2(SQLiteDatabase db) {
            // DEFAULT 0 gives badge rows that existed before the upgrade a payment count of 0.
            String sqlBadge = String.format("ALTER TABLE '%s' ADD COLUMN '%s' INTEGER DEFAULT 0", kTABLE_BADGE, kBADGE_FIELD_PAYMENT);
            db.execSQL(sqlBadge);
        }
    }

    // 是否存在消息
    public static boolean isPushMessageExisted(String pushId, long targetId) {
        boolean ret = false;
        // targetId is formatted into the SQL as a number while pushId is bound, so only the string
        // value goes through a parameter.
        String sql = String.format("SELECT * FROM %s WHERE %s=? AND %s=%d", kTABLE_PUSH_MESSAGE, kPUSH_FIELD_PUSH_ID, kPUSH_FIELD_TARGET_ID, targetId);
        // pushId 作为绑定参数传入，null 按字符串 "null" 处理
        Cursor cursor = mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(pushId)});
        // The loop ends after the first row, so it only checks that at least one match exists.
        while (cursor.moveToNext()) {
            ret = true;
            break;
        }
        cursor.close();
        return ret;
    }

    // 插入消息
    public static void insertPushMessage(String push_id, int company_id, int school_id, long target_id, String title, String message, String created_at, int is_show, int type, int read, int isDel, String deleted_at) {
        ContentValues content = new ContentValues();
        content.put(MySQL.kPUSH_FIELD_PUSH_ID, push_id);
        content.put(MySQL.kPUSH_FIELD_COMPANY_ID, company_id);
        content.put(MySQL.kPUSH_FIELD_SCHOOL_ID, school_id);
        content.put(MySQL.kPUSH_FIELD_TARGET_ID, target_id);
        content.put(MySQL.kPUSH_FIELD_TITLE, title);
        content.put(MySQL.kPUSH_FIELD_MESSAGE, message);
        content.put(MySQL.kPUSH_FIELD_CREATETIME, created_at);
        content.put(MySQL.kPUSH_FIELD_IS_SHOW, is_show);
        content.put(MySQL.kPUSH_FIELD_TYPE, type);
        content.put(MySQL.kPUSH_FIELD_READ, read);
        content.put(MySQL.kPUSH_FIELD_IS_DEL, isDel);
        content.put(MySQL.kPUSH_FIELD_DELETETIME, deleted_at);
        MySQL.mSQLiteDatabase.insert(MySQL.kTABLE_PUSH_MESSAGE, null, content);
    }

    // 查询消息
    public static List findPushMessage(long targetId, int companyId) {
        List ret = new ArrayList();
        // Only shown (isShow=1) and not deleted (isDel=0) rows are kept, and the companyId
        // argument is matched against the schoolId column. createTime is compared as text, so
        // newest-first order holds only when all values share one fixed-width form such as
        // "yyyy-MM-dd HH:mm:ss".
        String sql = String.format("SELECT * FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s=%d ORDER BY %s DESC", kTABLE_PUSH_MESSAGE, kPUSH_FIELD_TARGET_ID, targetId, kPUSH_FIELD_SCHOOL_ID, companyId, kPUSH_FIELD_IS_SHOW, 1, kPUSH_FIELD_IS_DEL, 0, kPUSH_FIELD_CREATETIME);
        Cursor cursor = mSQLiteDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Map map = new HashMap();
            // Columns are read by position, relying on the order from onCreate: 0 ID, 1 pushId, 2
            // companyId, up to 12 deleteTime.
            int _id = cursor.getInt(0);
            String push_id = cursor.getString(1);
            int company_id = cursor.getInt(2);
            int school_id = cursor.getInt(3);
            long target_id = cursor.getLong(4);
            String title = cursor.getString(5);
            String message = cursor.getString(6);
            String created_at = cursor.getString(7);
            int is_show = cursor.getInt(8);
            int type = cursor.getInt(9);
            int read = cursor.getInt(10);
            int is_del = cursor.getInt(11);
            String deleted_at = cursor.getString(12);
            // Numbers are stored in the map as strings, so callers must parse them back, e.g. a
            // read value of 0 becomes "0".
            map.put(MySQL.kPUSH_FIELD_ID, String.valueOf(_id));
            map.put(MySQL.kPUSH_FIELD_PUSH_ID, push_id);
            map.put(MySQL.kPUSH_FIELD_COMPANY_ID, String.valueOf(company_id));
            map.put(MySQL.kPUSH_FIELD_SCHOOL_ID, String.valueOf(school_id));
            map.put(MySQL.kPUSH_FIELD_TARGET_ID, String.valueOf(target_id));
            map.put(MySQL.kPUSH_FIELD_TITLE, title);
            map.put(MySQL.kPUSH_FIELD_MESSAGE, message);
            map.put(MySQL.kPUSH_FIELD_CREATETIME, created_at);
            map.put(MySQL.kPUSH_FIELD_IS_SHOW, String.valueOf(is_show));
            map.put(MySQL.kPUSH_FIELD_TYPE, String.valueOf(type));
            map.put(MySQL.kPUSH_FIELD_READ, String.valueOf(read));
            map.put(MySQL.kPUSH_FIELD_IS_DEL, String.valueOf(is_del));
            map.put(MySQL.kPUSH_FIELD_DELETETIME, deleted_at);
            ret.add(map);
        }
        cursor.close();
        return ret;
    }

    public static int findPushMessageNoReadCount(long targetId, int companyId) {
        int ret = 0;
        // Counts rows with read=0 that are also shown and not deleted, for the same target and
        // schoolId filter as findPushMessage.
        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=0 AND %s=%d AND %s=%d", kTABLE_PUSH_MESSAGE, kPUSH_FIELD_TARGET_ID, targetId, kPUSH_FIELD_SCHOOL_ID, companyId, kPUSH_FIELD_READ, kPUSH_FIELD_IS_SHOW, 1, kPUSH_FIELD_IS_DEL, 0);
        Cursor cursor = mSQLiteDatabase.rawQuery(sql, null);
        // COUNT(*) always yields exactly one row, so ret takes its value; it stays 0 only if no
        // row comes back at all.
        while (cursor.moveToNext()) {
            ret = cursor.getInt(0);
        }
        cursor.close();
        return ret;
    }

    // 查询消息最大的发布时间
    public static String findPushMessageMaxCreateTime() {
        String ret = null;
        // Covers every row, including hidden and soft-deleted ones and those of all targets; ret
        // stays null when the table is empty.
        String sql = String.format("SELECT %s FROM %s ORDER BY %s DESC", kPUSH_FIELD_CREATETIME, kTABLE_PUSH_MESSAGE, kPUSH_FIELD_CREATETIME);
        Cursor cursor = mSQLiteDatabase.rawQuery(sql, null);
        // Only the first row after the descending sort is needed, so the loop breaks at once.
        while (cursor.moveToNext()) {
            ret = cursor.getString(0);
            break;
        }
        cursor.close();
        return ret;
    }

    // 修改消息
    public static void updatePushMessage(long targetId, int companyId) {
        ContentValues content = new ContentValues();
        content.put(MySQL.kPUSH_FIELD_READ, 1);
        // The read=0 condition leaves rows that are already read untouched; matched rows for the
        // target and schoolId all become read=1.
        MySQL.mSQLiteDatabase.update(MySQL.kTABLE_PUSH_MESSAGE, content, MySQL.kPUSH_FIELD_TARGET_ID + "=? AND " + MySQL.kPUSH_FIELD_SCHOOL_ID + "=? AND " + MySQL.kPUSH_FIELD_READ + "=0", new String[]{Long.toString(targetId), Integer.toString(companyId)});
    }

    // 修改消息
    public static void updatePushMessageDelete(long targetId, int companyId) {
        // 保存时间
        SimpleDateFormat df_now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The deletion stamp uses the same local-time pattern that deletePushMessage compares
        // against, which keeps the text comparison in step.
        df_now.setTimeZone(TimeZone.getDefault());
        String deletedAtString = df_now.format(new Date());
        // 修改
        ContentValues content = new ContentValues();
        content.put(MySQL.kPUSH_FIELD_IS_DEL, 1);
        content.put(MySQL.kPUSH_FIELD_DELETETIME, deletedAtString);
        // Limiting to isDel=0 keeps the first deleteTime of rows already deleted; without it,
        // deleting again would push back when they are purged.
        MySQL.mSQLiteDatabase.update(MySQL.kTABLE_PUSH_MESSAGE, content, MySQL.kPUSH_FIELD_TARGET_ID + "=? AND " + MySQL.kPUSH_FIELD_SCHOOL_ID + "=? AND " + MySQL.kPUSH_FIELD_IS_DEL + "=0", new String[]{Long.toString(targetId), Integer.toString(companyId)});
    }

    // 删除过期的消息
    public static void deletePushMessage() {
        // 过期时间
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTime(new Date());
        // Calendar.add handles month and year boundaries, so the cutoff is exactly 20 days before
        // now in local time.
        calendarNow.add(Calendar.DATE, -20);
        SimpleDateFormat df_now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df_now.setTimeZone(TimeZone.getDefault());
        String deletedAtString = df_now.format(calendarNow.getTime());

        // Removes only soft-deleted rows whose deleteTime text sorts before the cutoff: a row
        // deleted 21 days ago is gone, one deleted 19 days ago stays. The bound "1" is compared
        // against an INTEGER column, so SQLite turns it into the number 1.
        MySQL.mSQLiteDatabase.delete(MySQL.kTABLE_PUSH_MESSAGE, MySQL.kPUSH_FIELD_IS_DEL+"=? AND "+MySQL.kPUSH_FIELD_DELETETIME+"<?", new String[]{String.valueOf(1), deletedAtString});
    }

    // 插入未读
    public static void insertBadge(long studentId, int schoolId, int homework, int comment, int leave, int payment) {
        ContentValues content = new ContentValues();
        content.put(MySQL.kBADGE_FIELD_STUDENT_ID, studentId);
        content.put(MySQL.kBADGE_FIELD_SCHOOL_ID, schoolId);
        content.put(MySQL.kBADGE_FIELD_HOMEWORK, homework);
        content.put(MySQL.kBADGE_FIELD_COMMENT, comment);
        content.put(MySQL.kBADGE_FIELD_LEAVE, leave);
        content.put(MySQL.kBADGE_FIELD_PAYMENT, payment);
        MySQL.mSQLiteDatabase.insert(MySQL.kTABLE_BADGE, null, content);
    }

    // 修改未读
    public static void updateBadge(long studentId, int schoolId, int homework, int comment, int leave, int payment) {
        ContentValues content = new ContentValues();
        content.put(MySQL.kBADGE_FIELD_HOMEWORK, homework);
        content.put(MySQL.kBADGE_FIELD_COMMENT, comment);
        content.put(MySQL.kBADGE_FIELD_LEAVE, leave);
        content.put(MySQL.kBADGE_FIELD_PAYMENT, payment);
        // Overwrites all four counts for the pair; if no row exists yet, nothing changes and no
        // row is created.
        MySQL.mSQLiteDatabase.update(MySQL.kTABLE_BADGE, content, MySQL.kBADGE_FIELD_STUDENT_ID+"=? AND "+ MySQL.kBADGE_FIELD_SCHOOL_ID + "=?", new String[]{Long.toString(studentId), Integer.toString(schoolId)});
    }

    // 查询孩子未读
    public static Map findBadge(long studentId, int schoolID) {
        Map map = null;

        // Both ids are formatted into the SQL as numbers rather than bound.
        String sql = String.format("SELECT * FROM %s WHERE %s=%d AND %s=%d", kTABLE_BADGE, kBADGE_FIELD_STUDENT_ID, studentId, kBADGE_FIELD_SCHOOL_ID, schoolID);
        Cursor cursor = mSQLiteDatabase.rawQuery(sql, null);
        // Only the first matching row is mapped, and map stays null when there is none.
        while (cursor.moveToNext()) {
            map = new HashMap();
            long student_id = cursor.getLong(0);
            int school_id = cursor.getInt(1);
            int homework = cursor.getInt(2);
            int comment = cursor.getInt(3);
            int leave = cursor.getInt(4);
            int payment = cursor.getInt(5);
            map.put(MySQL.kBADGE_FIELD_STUDENT_ID, String.valueOf(student_id));
            map.put(MySQL.kBADGE_FIELD_SCHOOL_ID, String.valueOf(school_id));
            map.put(MySQL.kBADGE_FIELD_HOMEWORK, String.valueOf(homework));
            map.put(MySQL.kBADGE_FIELD_COMMENT, String.valueOf(comment));
            map.put(MySQL.kBADGE_FIELD_LEAVE, String.valueOf(leave));
            map.put(MySQL.kBADGE_FIELD_PAYMENT, String.valueOf(payment));
            break;
        }
        cursor.close();
        return map;
    }

    // 查询全部未读
    public static List findAllBadge() {
        // Returns every badge row of all students and schools in table order, or an empty list
        // when the table is empty.
        List ret = new ArrayList();
        String sql = String.format("SELECT * FROM %s", kTABLE_BADGE);
        Cursor cursor = mSQLiteDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            long student_id = cursor.getLong(0);
            int school_id = cursor.getInt(1);
            int homework = cursor.getInt(2);
            int comment = cursor.getInt(3);
            int leave = cursor.getInt(4);
            int payment = cursor.getInt(5);
            Map map = new HashMap();
            map.put(MySQL.kBADGE_FIELD_STUDENT_ID, String.valueOf(student_id));
            map.put(MySQL.kBADGE_FIELD_SCHOOL_ID, String.valueOf(school_id));
            map.put(MySQL.kBADGE_FIELD_HOMEWORK, String.valueOf(homework));
            map.put(MySQL.kBADGE_FIELD_COMMENT, String.valueOf(comment));
            map.put(MySQL.kBADGE_FIELD_LEAVE, String.valueOf(leave));
            map.put(MySQL.kBADGE_FIELD_PAYMENT, String.valueOf(payment));
            ret.add(map);
        }
        cursor.close();
        return ret;
    }

}
