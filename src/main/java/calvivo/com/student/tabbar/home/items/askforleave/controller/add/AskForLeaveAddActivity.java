/*
 * Lets a student enter a reason for leave covering classes picked earlier, then submit it.
 * onCreate reads the chosen TransferData list from the launching intent, shows each class with its
 * start time and a count, and wires the text box to a 255-character counter. The submit button
 * checks that classes and a reason are present, then sends the class ids and the encoded reason
 * through a POST request. A reply that passes the parser check opens the leave list, while going
 * back returns to the selection screen.
 */
package calvivo.com.student.tabbar.home.items.askforleave.controller.add;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.askforleave.controller.AskForLeaveListActivity;
import calvivo.com.student.tabbar.home.items.schedule.model.TransferData;
import code.common.model.Connection;

public class AskForLeaveAddActivity extends MyAppCompatActivity implements TextWatcher {

    /**
     * Upper bound on the reason length, enforced in afterTextChanged and shown as the denominator
     * of the counter.
     */
    private static final int MAX_NUM = 255;

    private TextView mTextView_course;
    private TextView mTextView_edit;
    private TextView mTextView_length;
    private EditText mEditText_content;

    /**
     * Raw list of TransferData entries from the selection screen; read in onCreate for display and
     * again in httpRequest for the ids.
     */
    private ArrayList mSelectArr;
    private MyHttpRequest mHttpRequest;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_askforleave_add);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarLeft.setClickable(true);
        mNavigationBarTitle.setText("请假原因");
        mNavigationBarRight.setVisibility(View.VISIBLE);
        mNavigationBarRight.setImageResource(R.mipmap.submit_icon_n);
        mTextView_course = findViewById(R.id.textView_course);
        mTextView_edit = findViewById(R.id.textView_edit);
        mEditText_content = findViewById(R.id.editText_content);
        mTextView_length = findViewById(R.id.textView_length);
        // Initial counter matches the empty text box; afterTextChanged keeps it current from then
        // on.
        mTextView_length.setText("0/255");

        Intent intent = getIntent();
        // Requires the "TransferData" extra, because the loop below iterates the list directly.
        mSelectArr = (ArrayList) intent.getSerializableExtra("TransferData");
        ArrayList arr = new ArrayList();
        for (Object obj : mSelectArr) {
            TransferData model = (TransferData) obj;
            // For example, classStartTime "08:00:00" becomes "08:00".
            String startClassTime = GlobalCode.formatDate(model.classStartTime, "HH:mm:ss", "HH:mm");
            String className;
            // classType 0 labels the entry with className and any other type with subjectName;
            // subject "Math" with the time above gives "Math(08:00)".
            if (model.classType == 0) {
                className = model.className;
            } else {
                className = model.subjectName;
            }
            String stringFormat = String.format("%s(%s)", className, startClassTime);
            arr.add(stringFormat);
        }
        // Entries are joined with a full-width comma, and the second label shows how many classes
        // were chosen.
        mTextView_course.setText(TextUtils.join("，", arr));
        mTextView_edit.setText("共" + arr.size() + "节");

        mEditText_content.addTextChangedListener(this);
        // The request and dialog must exist before onDestroy or the submit button use them.
        initHttp();

        GlobalCode.print("AskForLeaveAddActivity onCreate");
    }

    private void initHttp() {
        mHttpRequest = new MyHttpRequest(this);
        // Only the method is fixed here; each submission supplies its own URL in httpRequest.
        mHttpRequest.mRequestMethod = "POST";
        mProgressDialog = GlobalCode.newProgressDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any outstanding submission and removes the loading dialog along with the activity.
        mHttpRequest.requestCancel();
        mProgressDialog.dismiss();
        GlobalCode.print("~ AskForLeaveAddActivity onDestroy");
    }

    @Override
    public void goBack() {
        // REORDER_TO_FRONT reuses an existing schedule screen instead of stacking a new one.
        Intent intent = new Intent(this, AskForLeaveScheduleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        // finish shortly after the schedule screen has been brought to the front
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
    public void navigationBarRight() {
        hideKeyboard();
        // Courses are checked before the reason, so an empty selection always gives the
        // select-courses alert, even when text was typed.
        if (mSelectArr != null && mSelectArr.size() > 0) {
            if (mEditText_content.length() > 0) {
                // The reason is percent-encoded because it travels in the query string built by
                // httpRequest.
                String reason = Uri.encode(mEditText_content.getText().toString());
                httpRequest(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, reason);
                // Shown after the request starts; onStringFinishLoading or onStringFailWithError
                // closes it.
                mProgressDialog.setMessage("加载中...");
                mProgressDialog.show();
            } else {
                GlobalCode.alert(this,"提示", "请输入" + "请假原因" + "！");
            }
        } else {
            GlobalCode.alert(this, "提示", "请选择课程！");
        }
    }

    // MARK: - 实时监测输入
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // Trims anything past 255 characters, so pasting 300 characters keeps the first 255. The
        // delete re-enters this listener, but that second pass finds length 255 and only refreshes
        // the counter.
        if (s.length() > MAX_NUM) {
            s.delete(MAX_NUM, s.length());
        }
        int size = s.length();
        mTextView_length.setText(String.valueOf(size) + "/" + String.valueOf(MAX_NUM));
    }

    // MARK: - 网络请求
    private void httpRequest(String username, String token, String studentID, String reason) {
        // Builds a comma-separated id list with no trailing comma; ids 12 and 15 give "12,15".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < mSelectArr.size(); i++) {
            TransferData model = (TransferData) mSelectArr.get(i);
            if (i < mSelectArr.size() - 1) {
                buffer.append(model.id + ",");
            } else {
                buffer.append(model.id);
            }
        }

        List<MyHttpParameters> list = new ArrayList<>();
        list.add(new MyHttpParameters("token", token));
        list.add(new MyHttpParameters("studentId", studentID));
        list.add(new MyHttpParameters("reason", reason));
        list.add(new MyHttpParameters("classTimeScheduleIds", buffer.toString()));
        // Every parameter goes into the URL appended to the endpoint constant, even though the
        // request method is POST.
        String strURL = Connection.kURL_OFFWORK_ADD + MyHttpParameters.parameterstoString(list);

        mHttpRequest.requestString(strURL);
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String result) {
        // Both callbacks close the dialog before anything else, so it does not stay up after a
        // response or a failure.
        mProgressDialog.cancel();
        mProgressDialog.hide();
        parser(result);
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    private void parser(String string) {
        try {
            // Navigation happens only when the parser's error check returns non-null; a null
            // result or malformed JSON leaves the user on this screen.
            if (mJsonParser.error(string) != null) {
                gotoRecord();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void gotoRecord() {
        Intent intent = new Intent(AskForLeaveAddActivity.this, AskForLeaveListActivity.class);
        // CLEAR_TOP returns to an existing list screen and drops the activities above it, and then
        // this screen finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }
}
