/*
 * Unbind screen: a button opens a confirmation dialog, and confirming sends the current area code,
 * phone, token and student ID to the unbind endpoint while a progress dialog shows. The request's
 * finish and failure callbacks both close the progress dialog; on finish the response goes to
 * parser, which calls httpSelectStudent on the shared JSON parser when its error check returns
 * non-null. The progress dialog is created in onCreate and dismissed in onDestroy.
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

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import calvivo.com.student.R;
import code.common.model.Connection;

public class MeAccountUnbindActivity extends MyAppCompatActivity implements View.OnClickListener {

    private Button mBtnUnbind;
    private MyHttpRequest mHttpRequest;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_account_unbind);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("解绑当前校区");

        mBtnUnbind = findViewById(R.id.btn_unbind);
        mBtnUnbind.setOnClickListener(this);

        mHttpRequest = new MyHttpRequest(this);
        // The method is set once here; each call through httpRequest reuses this one object, which
        // is also how onStringFinishLoading recognises its responses.
        mHttpRequest.mRequestMethod = "POST";
        mProgressDialog = GlobalCode.newProgressDialog(this);

        GlobalCode.print("MeAccountUnbindActivity onCreate");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        GlobalCode.print("~ MeAccountUnbindActivity onDestroy");
        // Dismissing here keeps a still-showing progress dialog from outliving the activity.
        mProgressDialog.dismiss();
    }

    @Override
    public void goBack() {

        // Back returns to MeAccountActivity, using the same reorder-and-delayed-finish steps as
        // the account screen.
        Intent intent = new Intent(this, MeAccountActivity.class);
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

        if (v.equals(mBtnUnbind)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示"); //设置标题
            builder.setMessage("确认操作吗？"); //设置内容
            // Cancel only closes the dialog; nothing is sent.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The values come from GlobalCode's static session fields as they stand at the
                    // moment of confirming; the progress dialog is shown after the request has
                    // been handed to httpRequest.
                    httpRequest(GlobalCode.areaCode, GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
                    mProgressDialog.setMessage("加载中...");
                    mProgressDialog.show();
                }
            });

            // Together with the key listener, which consumes Back and Search, this leaves the two
            // buttons as the only way to close the dialog.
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

    private void httpRequest(String areaCode, String username, String token, String studentID) {

        String url = Connection.kURL_UNBIND;

        List<MyHttpParameters> params = new ArrayList<>();
        params.add(new MyHttpParameters("token", token));
        params.add(new MyHttpParameters("areaCode", areaCode));
        params.add(new MyHttpParameters("phone", username));
        params.add(new MyHttpParameters("id", studentID));
        // The student ID is sent twice, once under id and once under studentId.
        params.add(new MyHttpParameters("studentId", studentID));

        // The parameters are joined by parameterstoString and appended to the endpoint URL.
        mHttpRequest.requestString(url + MyHttpParameters.parameterstoString(params));
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String result) {

        // Both cancel and hide run on every finish, so the progress dialog is gone before parsing
        // starts.
        mProgressDialog.cancel();
        mProgressDialog.hide();

        // Only responses to this activity's own request are parsed.
        if (request.equals(mHttpRequest)) {
            parser(result);
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {

        // On failure the progress dialog closes and the screen stays as it is, with no message.
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    private void parser(String result) {

        try {

            // The branch is taken when error returns non-null; a malformed response throws
            // JSONException, which is only printed, leaving the user on this screen.
            if (mJsonParser.error(result) != null) {
                mJsonParser.httpSelectStudent();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
