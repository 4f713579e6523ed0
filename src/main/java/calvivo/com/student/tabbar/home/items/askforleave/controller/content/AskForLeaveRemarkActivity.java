/*
 * Shows one teacher's remark on a leave request, taken from the ContentCell that
 * AskForLeaveContentActivity passes as the "TransferData" extra. The operator name and time fall
 * back to "--" when null. The time is reformatted to minute precision. Going back brings the
 * content activity forward, then finishes this one after a short delay.
 */
package calvivo.com.student.tabbar.home.items.askforleave.controller.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.other.GlobalCode;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.askforleave.model.ContentCell;

public class AskForLeaveRemarkActivity extends MyAppCompatActivity {

    /**
     * Read without a null check, so the extra must be present.
     */
    private ContentCell mTransferData;

    private TextView mTextView_teacher;
    private TextView mTextView_Content;
    private TextView mTextView_Date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_askforleave_remark);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("老师留言");

        mTransferData = (ContentCell) this.getIntent().getSerializableExtra("TransferData");

        mTextView_teacher = this.findViewById(R.id.textView_teacher);
        mTextView_Content = this.findViewById(R.id.textView_content);
        mTextView_Date = this.findViewById(R.id.textView_date);

        if (mTransferData.operatorName != null)
            mTextView_teacher.setText(mTransferData.operatorName);
        else
            mTextView_teacher.setText("--");

        // The remark is set as given, with no "--" fallback.
        mTextView_Content.setText(mTransferData.operatorRemark);

        if (mTransferData.operatorTime != null) {
            // Seconds are dropped, so a time of 14:05:33 shows as 14:05.
            String str = GlobalCode.formatDate(mTransferData.operatorTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
            mTextView_Date.setText(str);
        } else {
            mTextView_Date.setText("--");
        }

        GlobalCode.print("AskForLeaveRemarkActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ AskForLeaveRemarkActivity onDestroy");
    }

    @Override
    public void goBack() {

        Intent intent = new Intent(this, AskForLeaveContentActivity.class);
        // REORDER_TO_FRONT reuses the existing content activity rather than rebuilding its rows.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(intent);

        // The 300 ms delay lets the content activity come forward before this one finishes.
        new Thread(() -> {
            // 延时结束当前页面
            try {
                Thread.sleep(1000 * 3 / 10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finish();
        }).start();
    }
}
