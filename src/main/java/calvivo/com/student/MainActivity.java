/*
 * Shows a splash screen for two seconds, then routes the user by saved login state. onCreate posts
 * a delayed runnable that sends an empty message back to the same Handler, and handleMessage then
 * runs beginning. beginning reads the stored Account, copies its fields into GlobalCode statics,
 * and opens either the login screen (no token) or the auto-login screen (token present), finishing
 * itself either way. onDestroy clears the handler queue so a pending route cannot fire after the
 * activity is gone.
 */
package calvivo.com.student;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.MyApplication;
import code.common.model.Account;
import code.common.other.GlobalCode;

import calvivo.com.student.login.controller.AutoLoginActivity;
import calvivo.com.student.login.controller.LoginActivity;

public class MainActivity extends MyAppCompatActivity implements Handler.Callback {

    public Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.getSupportActionBar().hide();

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        GlobalCode.print(dm.widthPixels + ", " + dm.heightPixels);

        mHandler = new Handler(this);
        // After 2000 ms the runnable only enqueues an empty message, so routing runs through
        // handleMessage on this handler's thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                mHandler.sendMessage(message);
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null removes every pending runnable and message, so leaving during the two-second wait
        // does not later launch a login screen.
        mHandler.removeCallbacksAndMessages(null);
        GlobalCode.print("~ MainActivity onDestroy");
    }

    private void beginning() {
        // Routing stops, leaving the splash shown, unless the hash of the package's first
        // signature equals this constant; a failed lookup yields 0 and also stops here.
        if (getSignature("calvivo.com.student") != 478400349) return ;

        Account account = Account.read(this);
        GlobalCode.print("account.areaCode:" + account.areaCode + ", account.username:" + account.username +
                ", account.accountID:" + account.accountID +
                ", account.schoolID:" + account.schoolID + ", account.schoolCount:" + account.schoolCount +
                ", account.isShowPrivacyPolicy:" + account.isShowPrivacyPolicy);
        if (account.token == null) {
            // A null or empty stored area code falls back to "86"; the token branch repeats this
            // rule.
            if (account.areaCode != null && !account.areaCode.equals("")) {
                GlobalCode.areaCode = account.areaCode;
            } else {
                GlobalCode.areaCode = "86";
            }
            if (account.username != null) {
                GlobalCode.username = account.username;
            }
            GlobalCode.isShowPrivacyPolicy = account.isShowPrivacyPolicy;
            // Here the SDK starts only when isShowPrivacyPolicy is 0; the token branch starts it
            // unconditionally.
            if (GlobalCode.isShowPrivacyPolicy == 0) {
                MyApplication myApplication = (MyApplication) getApplication();
                myApplication.initSDK();
            }
            Intent intent = new Intent(this, LoginActivity.class);
            // These flags and overridePendingTransition(0, 0) make the switch instant, and finish
            // drops the splash so Back cannot return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.overridePendingTransition(0, 0);    // 取消Activity跳转动画
            finish();
        } else {
            if (account.areaCode != null && !account.areaCode.equals("")) {
                GlobalCode.areaCode = account.areaCode;
            } else {
                GlobalCode.areaCode = "86";
            }
            GlobalCode.username = account.username;
            GlobalCode.token = account.token;
            GlobalCode.studentID = account.accountID;
            GlobalCode.schoolID = account.schoolID;
            GlobalCode.schoolCount = account.schoolCount;
            GlobalCode.isShowPrivacyPolicy = account.isShowPrivacyPolicy;
            MyApplication myApplication = (MyApplication) getApplication();
            myApplication.initSDK();
            Intent intent = new Intent(this, AutoLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.overridePendingTransition(0, 0);    // 取消Activity跳转动画
            finish();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        beginning();
        // Returning false marks the message unhandled, so Handler's own handleMessage, which is
        // empty in the base class, also runs.
        return false;
    }

    /**
     * Returns the first Signature's hashCode for the package, or 0 when the package is not found.
     */
    public int getSignature(String packageName) {
        PackageManager packageManager = getPackageManager();
        int sign = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] sig = packageInfo.signatures;
            sign = sig[0].hashCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sign;
    }
}
