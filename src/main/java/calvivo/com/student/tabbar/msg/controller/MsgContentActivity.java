/*
 * Shows one message's sender, date and body. onCreate reads a serializable TransferData from the
 * launching Intent and, only when it is present, starts a request while a progress dialog is
 * shown. When the load finishes, the dialog is closed and parser fills sender and date from
 * TransferData and the body from the JSON, rewriting the date to include a weekday name. A
 * non-zero success value shows the info text in an alert instead. goBack brings the tab bar
 * activity to the front and finishes at once.
 */
package calvivo.com.student.tabbar.msg.controller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.TabbarActivity;
import calvivo.com.student.tabbar.msg.model.TransferData;

public class MsgContentActivity extends MyAppCompatActivity {

    private TextView mTextViewAuthor;
    private TextView mTextViewDate;
    private TextView mTextViewContent;
    private ProgressDialog mProgressDialog;

    private MyHttpRequest mHttpRequest;

    //用来传递消息
    private TransferData mTransferData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_content);

        /*Navigation Bar*/
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("短信内容");

        mTextViewAuthor = (TextView)findViewById(R.id.textView_author);
        mTextViewDate = (TextView)findViewById(R.id.textView_date);
        mTextViewContent = (TextView)findViewById(R.id.textView_content);
        // The three views start empty and are filled only by parser. If no TransferData was
        // passed, they stay empty.
        mTextViewAuthor.setText("");
        mTextViewDate.setText("");
        mTextViewContent.setText("");

        /*Http*/
        mHttpRequest = new MyHttpRequest(this);
        mProgressDialog = GlobalCode.newProgressDialog(this);

        /*Get传递过来的消息*/
        mTransferData = (TransferData)getIntent().getSerializableExtra("TransferData");
        /*Call http */
        if (mTransferData != null)
        {
            /*获取数据*/
            httpRequest(GlobalCode.username, GlobalCode.token, mTransferData.mId);
            mProgressDialog.setMessage("加载中...");
            mProgressDialog.show();
        }

        GlobalCode.print("MsgContentActivity onCreateView");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ MsgContentActivity onDestroy");

        // Dismissing here closes the dialog if the screen is destroyed while a load is still
        // running.
        mProgressDialog.dismiss();
    }

    @Override
    public  void  goBack() {
        Intent intent = new Intent(this, TabbarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // Unlike the student profile screen, finish is called right after startActivity, with no
        // delay.
        MsgContentActivity.this.finish();
    }

    private void httpRequest(String username, String token, String id) {
        mHttpRequest.requestString("http://www.demo-host.example");
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String result) {
        mProgressDialog.cancel();
        mProgressDialog.hide();

        /*Uses fixed sample content instead of the response*/
        parser("{\"success\" : \"0\",\"info\" : \"\",\"content\" : \"It is a find dayk积分卡时间反馈时间按附件是放假了卡萨房间里肯定积分手机\u8985额未 today!\"}");
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    private void parser(String jsonString) {
        GlobalCode.print(jsonString);

        //{"success":0,"info":"","content":""}
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getInt converts the string "0" in the response to 0, so that case takes this branch.
            if (jsonObject.getInt("success") == 0) {
                mTextViewAuthor.setText(mTransferData.mFrom);
                mTextViewDate.setText(mTransferData.mDate);


                //一周：( 周日) 10:15
                String [] strs = mTransferData.mDate.split(" ");
                String str1 = strs[0];

                SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
                Date date=null;
                try {
                    Calendar cal = new GregorianCalendar();
                    date = dff.parse(str1);
                    cal.setTime(date);
                    // DAY_OF_WEEK is 1 (Sunday) .. 7 (Saturday)
                    str1 = str1 + " (周" + intToString(cal.get(Calendar.DAY_OF_WEEK) - 1) + ") " + strs[1];
                    mTextViewDate.setText(str1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The body is set after the date handling, so a date ParseException does not stop
                // it from being shown.
                mTextViewContent.setText(jsonObject.getString("content"));
            }
            else {
                String info = jsonObject.getString("info");
                GlobalCode.alert(this,"提示",info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps 0..6 to the weekday characters starting from Sunday. 7 also maps to Sunday's character.
     */
    private String intToString(int i) {
        switch (i) {
            case 0:
                return "日";
            case 1:
                return "一";
            case 2:
                return "二";
            case 3:
                return "三";
            case 4:
                return "四";
            case 5:
                return "五";
            case 6:
                return "六";
            case 7:
                return "日";
        }

        return null;
    }
}
