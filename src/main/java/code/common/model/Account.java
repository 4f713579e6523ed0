/*
 * Holds the signed-in account's fields and copies them to and from the app's default
 * SharedPreferences, using one key per field with the same name as the field. read and write are
 * static and touch every field, so adding a field means adding it to both methods and to the full
 * constructor.
 */
package code.common.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Account {
    public String areaCode = null;
    public String username = null;
    public String token = null;
    public String accountID = null;
    public String schoolID = null;
    public int schoolCount = 0;
    /**
     * Defaults to 1 here and in read, so a fresh object and one read from empty preferences agree.
     */
    public int isShowPrivacyPolicy = 1;

    // 读取内部数据
    public static Account read(Context context) {
        // Missing keys give null strings, 0 for schoolCount and 1 for isShowPrivacyPolicy, so
        // reading before any write yields the same values as new Account().
        Account ret = new Account();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret.areaCode = sp.getString("areaCode", null);
        ret.username = sp.getString("username", null);
        ret.token = sp.getString("token", null);
        ret.accountID = sp.getString("accountID", null);
        ret.schoolID = sp.getString("schoolID", null);
        ret.schoolCount = sp.getInt("schoolCount", 0);
        ret.isShowPrivacyPolicy = sp.getInt("isShowPrivacyPolicy", 1);
        return ret;
    }

    // 写入内部数据
    public static void write(Context context, Account data) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Putting a null string removes that key, so a later read gets null back for it.
        editor.putString("areaCode", data.areaCode);
        editor.putString("username", data.username);
        editor.putString("token", data.token);
        editor.putString("accountID", data.accountID);
        editor.putString("schoolID", data.schoolID);
        editor.putInt("schoolCount", data.schoolCount);
        editor.putInt("isShowPrivacyPolicy", data.isShowPrivacyPolicy);
        // commit writes synchronously on the caller's thread, and its success result is ignored.
        editor.commit();
    }
    public Account()
    {

    }
    public Account(String areaCode, String username, String token, String accountID,String schoolID, int schoolCount, int isShowPrivacyPolicy)
    {
        this.areaCode = areaCode;
        this.username = username;
        this.token = token;
        this.accountID = accountID;
        this.schoolID = schoolID;
        this.schoolCount = schoolCount;
        this.isShowPrivacyPolicy = isShowPrivacyPolicy;
    }
}
