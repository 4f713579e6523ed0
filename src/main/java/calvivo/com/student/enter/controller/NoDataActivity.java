/*
 * Shown to a logged-in user with no data, offering two actions: account unregistration and logout.
 * Logout sends the stored token to the logout URL. When the server returns error 0 it goes to the
 * login screen; other codes show the server's msg in an alert. The activity also watches the whole
 * app's lifecycle through ProcessLifecycleOwner. Once the app has gone to the background, the next
 * time this window regains focus the app restarts at MainActivity in a fresh task.
 */
package calvivo.com.student.enter.controller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.MainActivity;
import calvivo.com.student.R;
import calvivo.com.student.tabbar.me.controller.MeAccountUnregisterActivity;
import code.common.model.Connection;

public class NoDataActivity extends MyAppCompatActivity
        implements View.OnClickListener, LifecycleObserver {

    private ProgressDialog mProgressDialog;

    private Button mBtnUnregister, mBtnLogout;
    private MyHttpRequest mHttpRequestLogout;
    /**
     * Starts true and is set false only by onAppBackground. onWindowFocusChanged reads it to
     * decide whether to restart.
     */
    private boolean isRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置页面布局文件
        setContentView(R.layout.activity_no_data);

        if (GlobalCode.username != null) {
            mNavigationBarTitle.setText(GlobalCode.username);
        }

        mBtnUnregister = (Button) findViewById(R.id.btn_unregister);
        mBtnLogout = (Button) findViewById(R.id.btn_logout);

        mBtnUnregister.setOnClickListener(this);
        mBtnLogout.setOnClickListener(this);

        mHttpRequestLogout = new MyHttpRequest(this);
        mProgressDialog = GlobalCode.newProgressDialog(this);

        // Registers with the process-wide lifecycle rather than this activity's, so ON_START and
        // ON_STOP fire when the whole app enters or leaves the foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        //输出打印信息
        GlobalCode.print("NoDataActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mProgressDialog.dismiss();
        mHttpRequestLogout.requestCancel();
        // The process lifecycle owner outlives this activity, so the observer must be removed here
        // or it would keep the destroyed activity referenced.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);

        //输出打印信息
        GlobalCode.print("~ NoDataActivity onDestroy");
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest caller, String string) {
        // The dialog is closed before parsing, so it does not stay up when the response is not
        // valid JSON; a JSONException is only printed.
        mProgressDialog.cancel();
        mProgressDialog.hide();

        try {
            JSONObject jsonObject = new JSONObject(string);

            if (jsonObject.getInt("error") == 0) {
                mJsonParser.gotoLoginWithError();
            }
            else {
                String title = "提示";
                String message = jsonObject.getString("msg");
                GlobalCode.alert(this, title, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest caller) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mBtnUnregister)) {
            Intent intent = new Intent(this, MeAccountUnregisterActivity.class);
            // The value 1 is read by MeAccountUnregisterActivity, which defines its meaning.
            intent.putExtra("goBackActivity", 1);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        else if (v.equals(mBtnLogout)) {
            // The global token is sent as the request cookie, so logout relies on GlobalCode.token
            // having been set at login.
            String cookie = GlobalCode.token;
            String url = Connection.kURL_LOGOUT;
            mHttpRequestLogout.requestString(url, cookie);

            mProgressDialog.setMessage("加载中...");
            mProgressDialog.show();
        }
    }

    @Override
    public void goBack() {
        super.goBack();

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus also returns after dialogs close, so the flag keeps this from firing until the app
        // has actually been backgrounded. CLEAR_TASK with NEW_TASK clears the existing task before
        // MainActivity starts.
        if (hasFocus && !isRun) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForeground() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackground() {
        isRun = false;
    }
}
