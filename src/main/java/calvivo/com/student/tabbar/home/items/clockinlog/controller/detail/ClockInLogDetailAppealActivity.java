/*
 * Collects a free-text appeal, up to 200 characters, against one attendance record, and sends it
 * as a status-2 update with the text as a remark. Submitting from the right navigation button
 * first requires non-empty text, then a confirmation dialog that can only be closed by its
 * buttons. A parsed success finishes this screen with RESULT_OK, and the detail screen that opened
 * it then finishes with RESULT_OK as well. A TextWatcher keeps the length counter in step with the
 * text and enforces the limit.
 */
package calvivo.com.student.tabbar.home.items.clockinlog.controller.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.clockinlog.model.TransferDataAppealDetail;
import code.common.model.Connection;

// 考勤记录-详情-课时有误申诉
public class ClockInLogDetailAppealActivity extends MyAppCompatActivity implements TextWatcher{

    //////////////////////////
    // region > 变量定义
    //////////////////////////

    private ProgressDialog mProgressDialog;

    private LinearLayout mLinearLayout;
    private EditText mEditText;
    private TextView mTextView_length;
    private MyHttpRequest mHttpRequestSubmit;

    private TransferDataAppealDetail mTransferDataAppealDetail;  //  传递进来的数据

    // endregion


    //////////////////////////
    // region > 页面控制
    //////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_clockinlog_detail_appeal);

        // 导航栏
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarLeft.setClickable(true);
        mNavigationBarTitle.setText("课时有误");
        mNavigationBarRight.setImageResource(R.mipmap.submit_icon_n);
        mNavigationBarRight.setVisibility(View.VISIBLE);

        // 获取传递进来的数据
        Intent intent = getIntent();
        // The same record object the detail screen put into the intent; it supplies the teacher
        // and record ids.
        mTransferDataAppealDetail = (TransferDataAppealDetail)intent.getSerializableExtra("TransferData");

        // 控件
        mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        mEditText = (EditText) findViewById(R.id.editText);
        mTextView_length = (TextView) findViewById(R.id.textView_length);
        // Tapping the container outside the text field hides the keyboard.
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        // The counter starts at "0/200" and is refreshed after every edit.
        mTextView_length.setText("0/" + MAX_NUM);
        mEditText.addTextChangedListener(this);

        // 网络
        mHttpRequestSubmit = new MyHttpRequest(this);

        // 用户进度条
        mProgressDialog = GlobalCode.newProgressDialog(ClockInLogDetailAppealActivity.this);

        GlobalCode.print("~ ClockInLogDetailAppealActivity onCreate");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ ClockInLogDetailAppealActivity onDestroy");
        // 关闭对话框
        mProgressDialog.dismiss();
    }

    @Override
    public void goBack() {
        Intent intent = new Intent(ClockInLogDetailAppealActivity.this, ClockInLogDetailActivity.class);
        //清除back_to之前的所有Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ClockInLogDetailAppealActivity.this.setResult(RESULT_CANCELED, intent);
        ClockInLogDetailAppealActivity.this.finish();
        // 动画
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void navigationBarRight() {
        hideKeyboard();
        // Empty text produces an alert, and no dialog or request is started.
        if (mEditText.length() <= 0) {
            GlobalCode.alert(this, "提示", "请输入申诉内容！");
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("确认提交？");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request is sent only after the user confirms in the dialog; the progress
                    // dialog closes in either network callback.
                    httpRequestSubmit(GlobalCode.token, GlobalCode.studentID);
                    // 加载等待
                    mProgressDialog.setMessage("加载中...");
                    mProgressDialog.show();
                }
            });
            // Non-cancelable, and the key listener swallows the back and search keys, so only
            // Cancel or Confirm can close the dialog.
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
            builder.show();
        }
    }


    // endregion

    // region -> EditText

    private static final int MAX_NUM = 200;
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text beyond the limit is cut off here. Example: pasting 250 characters deletes positions
        // 200 to 250, and the counter shows "200/200". That edit triggers this method again, but
        // at length 200 nothing more is deleted.
        if (s.length() > MAX_NUM) {
            s.delete(MAX_NUM, s.length());
        }
        mTextView_length.setText(String.valueOf(s.length()) + "/" + MAX_NUM);
    }


    // endregion


    // region -> 网络

    private void httpRequestSubmit(String token, String userid) {

        // The remark is URI-encoded before it is joined into the URL, so spaces, & or = in the
        // user's text cannot split the query string.
        String refuseContent = Uri.encode(mEditText.getText().toString());

        List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
        parameters.add((new MyHttpParameters("token", token)));
        parameters.add((new MyHttpParameters("studentId", userid)));
        parameters.add((new MyHttpParameters("teacherId", "" + mTransferDataAppealDetail.mTeacherId)));
        parameters.add((new MyHttpParameters("clockInLogId", "" + mTransferDataAppealDetail.mClockInLogId)));
        // Status 2 together with the remark marks an appeal, while the detail screen sends status
        // 1 with no remark.
        parameters.add((new MyHttpParameters("status", "" + 2)));
        parameters.add((new MyHttpParameters("remark", "" + refuseContent)));
        String url = Connection.kURL_CLOCK_IN_LOG_UPDATE_STATUS + MyHttpParameters.parameterstoString(parameters);
        mHttpRequestSubmit.requestString(url);

    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String data) {
        // 加载进度条取消
        mProgressDialog.cancel();
        mProgressDialog.hide();

        // Only replies to mHttpRequestSubmit are parsed; the dialog has already been closed either
        // way.
        if (request.equals(mHttpRequestSubmit)) {
            parserSubmit(data);
            return;
        }
    }
    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        // 加载进度条取消
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }
    private void parserSubmit(String data) {
        try {
            // A null result from mJsonParser.error leaves this screen open with the text kept, so
            // the user can submit again.
            JSONObject jsonObject = mJsonParser.error(data);
            if (jsonObject != null) {
                if (jsonObject != null) {
                    // 提示信息
                    Toast toast = Toast.makeText(ClockInLogDetailAppealActivity.this, "操作成功", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    Intent intent = new Intent(ClockInLogDetailAppealActivity.this, ClockInLogDetailActivity.class);
                    //清除back_to之前的所有Activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // RESULT_OK makes ClockInLogDetailActivity.onActivityResult finish the detail
                    // screen as well.
                    ClockInLogDetailAppealActivity.this.setResult(RESULT_OK, intent);
                    ClockInLogDetailAppealActivity.this.finish();
                    // 动画
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        }
        catch (JSONException e) {
            // Json格式错误
            e.printStackTrace();
        }
    }

    // endregion





}
