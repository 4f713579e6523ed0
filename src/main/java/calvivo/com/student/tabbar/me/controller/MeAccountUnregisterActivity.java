/*
 * Unregister screen: the user types a password, which must be non-empty and at least 8 characters
 * long, then confirms in a dialog; confirming sends the area code, phone, token, password and
 * accountType 0 to the unregister endpoint. The finish and failure callbacks close the progress
 * dialog, and a finished response goes to parser, which calls gotoLogin on the shared JSON parser
 * when its error check returns non-null. Back returns to NoDataActivity or MeAccountActivity
 * depending on the goBackActivity extra.
 */
package calvivo.com.student.tabbar.me.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import calvivo.com.student.R;
import calvivo.com.student.enter.controller.NoDataActivity;
import code.common.model.Connection;

public class MeAccountUnregisterActivity extends MyAppCompatActivity implements View.OnClickListener {

    private Button mBtnUnregister;
    private EditText mEditTextPassword;

    /**
     * 1 means return to NoDataActivity; any other value, including the default 0 when no extra is
     * given, means return to MeAccountActivity.
     */
    private int mGoBackActivity = 0;
    private MyHttpRequest mHttpRequest;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_account_unregister);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("注销账号");

        // A missing extra yields 0, which is the case when MeAccountActivity opens this screen.
        mGoBackActivity = getIntent().getIntExtra("goBackActivity", 0);

        mEditTextPassword = findViewById(R.id.editText_password);
        mBtnUnregister = findViewById(R.id.btn_unregister);

        mBtnUnregister.setOnClickListener(this);

        mHttpRequest = new MyHttpRequest(this);
        mHttpRequest.mRequestMethod = "POST";
        mProgressDialog = GlobalCode.newProgressDialog(this);

        GlobalCode.print("MeAccountUnregisterActivity onCreate");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        GlobalCode.print("~ MeAccountUnregisterActivity onDestroy");
        mProgressDialog.dismiss();
    }

    @Override
    public void goBack() {

        Intent intent;

        // Example: an intent carrying goBackActivity 1 returns to NoDataActivity; an intent with
        // 0, or with no extra, returns to MeAccountActivity.
        if (mGoBackActivity == 1) {
            intent = new Intent(this, NoDataActivity.class);
        } else {
            intent = new Intent(this, MeAccountActivity.class);
        }

        // REORDER_TO_FRONT brings an existing instance of the target forward; this activity then
        // finishes about 300 ms later on a new thread.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        new Thread(() -> {

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            finish();

        }).start();
    }

    @Override
    public void onClick(View v) {

        // The keyboard is hidden on every click, before the button check.
        hideKeyboard();

        if (v.equals(mBtnUnregister)) {

            // The password is read once; the confirm handler captures this string, so the value
            // sent is the text as it stood at the moment of the tap.
            String password = mEditTextPassword.getText().toString();

            // Empty text gets its own alert before the length rule is checked.
            if (password.length() <= 0) {
                GlobalCode.alert(this, "提示", "请输入密码！");
                return;
            }

            // Example: "abc123" has 6 characters and stops here; "abcd1234" has 8 and passes.
            if (password.length() < 8) {
                GlobalCode.alert(this, "提示", "密码长度不小于8位！");
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示"); //设置标题
            builder.setMessage("确认操作吗？"); //设置内容
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The session values come from GlobalCode's static fields when the user
                    // confirms; the progress dialog is shown after the request is handed off.
                    httpRequest(GlobalCode.areaCode, GlobalCode.username, GlobalCode.token, password);
                    mProgressDialog.setMessage("加载中...");
                    mProgressDialog.show();
                }
            });

            // With the key listener consuming Back and Search, only the two buttons can close this
            // dialog.
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK ||
                            keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
            builder.show();
        }
    }

    private void httpRequest(String areaCode, String username, String token, String password) {

        String url = Connection.kURL_UNREGISTER;

        List<MyHttpParameters> params = new ArrayList<>();
        params.add(new MyHttpParameters("token", token));
        params.add(new MyHttpParameters("areaCode", areaCode));
        params.add(new MyHttpParameters("phone", username));
        params.add(new MyHttpParameters("password", password));
        // accountType is always sent as "0"; this screen never sends another value.
        params.add(new MyHttpParameters("accountType", "0"));

        // The parameters are joined by parameterstoString and appended to the endpoint URL.
        mHttpRequest.requestString(url + MyHttpParameters.parameterstoString(params));
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String result) {

        mProgressDialog.cancel();
        mProgressDialog.hide();

        // Only responses to this activity's own request object are parsed.
        if (request.equals(mHttpRequest)) {
            parser(result);
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {

        // On failure the progress dialog closes with no message, and the user stays on this
        // screen.
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    private void parser(String result) {

        try {

            // gotoLogin runs only when error returns non-null; a JSONException from a malformed
            // response is only printed.
            if (mJsonParser.error(result) != null) {
                mJsonParser.gotoLogin();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
