/*
 * Lets the user edit a clock-in log filter made of a class, a start date and an end date. The
 * filter arrives as a serialized TransferDataFilter extra and goes back to ClockInLogActivity.
 * Each edit writes both the label and the matching filter field, so the two stay in step. The
 * class is picked in ClockInLogFilterSubjectActivity under request code 100. Both dates come from
 * one shared ClockInLogFilterDateDialog, whose fragment tag tells the callback which date it
 * holds. Confirming returns the filter with RESULT_OK after a date order check; going back returns
 * RESULT_CANCELED with no filter.
 */
package calvivo.com.student.tabbar.home.items.clockinlog.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import code.common.controller.MyAppCompatActivity;
import code.common.other.GlobalCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.clockinlog.model.TransferDataFilter;

public class ClockInLogFilterActivity extends MyAppCompatActivity implements View.OnClickListener, ClockInLogFilterDateDialog.onCallBack {
    /**
     * Filter being edited; every change below is written into this object, and it is the extra
     * sent back on confirm.
     */
    private TransferDataFilter mReceiveFilter;

    private TextView mTextView_ClassName;
    private TextView mTextView_StartDate;
    private TextView mTextView_EndDate;
    private Button mButton_Reset;

    /**
     * One dialog instance serves both date fields; setDate is called before each show, and the
     * show tag separates start from end.
     */
    private ClockInLogFilterDateDialog mDateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clockinlog_filter);

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("搜索筛选");
        mNavigationBarLeft.setClickable(true);

        mNavigationBarRight.setImageResource(R.mipmap.finish_icon_n);
        mNavigationBarRight.setVisibility(View.VISIBLE);

        // The caller is expected to pass a TransferData extra, since its fields are read straight
        // away below.
        mReceiveFilter = (TransferDataFilter) this.getIntent().getSerializableExtra("TransferData");

        mTextView_ClassName = (TextView) findViewById(R.id.textView_classname);
        mTextView_StartDate = (TextView) findViewById(R.id.textView_startDate);
        mTextView_EndDate = (TextView) findViewById(R.id.textView_endDate);
        mButton_Reset = (Button) findViewById(R.id.button_reset);

        // A null class id means no class filter and shows as 全部; null dates show as 不限.
        if (mReceiveFilter.mStudentClassId != null) {
            mTextView_ClassName.setText(mReceiveFilter.mClassName);
        } else {
            mTextView_ClassName.setText("全部");
        }
        if (mReceiveFilter.mStartDate != null) {
            mTextView_StartDate.setText(mReceiveFilter.mStartDate);
        } else {
            mTextView_StartDate.setText("不限");
        }
        if (mReceiveFilter.mEndDate != null) {
            mTextView_EndDate.setText(mReceiveFilter.mEndDate);
        } else {
            mTextView_EndDate.setText("不限");
        }

        mTextView_ClassName.setOnClickListener(this);
        mTextView_StartDate.setOnClickListener(this);
        mTextView_EndDate.setOnClickListener(this);
        mButton_Reset.setOnClickListener(this);

        mDateDialog = new ClockInLogFilterDateDialog();
        // The activity receives OK and cancel from the dialog through this callback.
        mDateDialog.setCallBack(this);

        GlobalCode.print("ClockInLogFilterActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("ClockInLogFilterActivity onDestroy");
    }

    /**
     * 關閉
     */
    @Override
    public void goBack() {
        // Returns RESULT_CANCELED with no extra, so the caller gets none of the edits made on this
        // screen.
        Intent intent = new Intent(this, ClockInLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(RESULT_CANCELED, intent);
        this.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * 確定
     */
    @Override
    public void navigationBarRight() {
        hideKeyboard();

        // The order check runs only when both dates are set, so an open-ended range passes
        // straight through. Both strings are in yyyy-MM-dd form, as written by the dialog
        // callback.
        if (mReceiveFilter.mStartDate != null && mReceiveFilter.mEndDate != null) {
            String startDate = mReceiveFilter.mStartDate;
            String endDate = mReceiveFilter.mEndDate;

            boolean result = GlobalCode.dateIsBefore(endDate, startDate, "yyyy-MM-dd");
            // A true result keeps the activity open after the alert, so nothing is returned until
            // the dates are changed.
            if (result) {
                GlobalCode.alert(ClockInLogFilterActivity.this, "提示", "开始日期不能大于结束日期!");
                return;
            }
        }

        Intent intent = new Intent(this, ClockInLogActivity.class);
        // The whole edited filter, class and both dates, goes back to ClockInLogActivity.
        intent.putExtra("TransferData", mReceiveFilter);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(RESULT_OK, intent);
        this.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mTextView_ClassName)) {
            Intent intent = new Intent(this, ClockInLogFilterSubjectActivity.class);
            intent.putExtra("TransferData", mReceiveFilter);
            // Request code 100 is the one onActivityResult matches to take the chosen class.
            startActivityForResult(intent, 100);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else if (v.equals(mTextView_StartDate)) {
            FragmentManager manager = getSupportFragmentManager();
            // An existing fragment with this tag means the dialog is already showing, so a second
            // tap does nothing.
            Fragment dialog = manager.findFragmentByTag("StartDateDialog");
            if (dialog != null) {
                return;
            }

            Date defaultDate = null;
            // With a start date set, the picker opens on that date, parsed from the label that
            // mirrors the field; otherwise it opens on today.
            if (mReceiveFilter.mStartDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    defaultDate = sdf.parse(mTextView_StartDate.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                defaultDate = getToday("yyyy-MM-dd");
            }
            if (defaultDate != null) {
                Calendar calendar = Calendar.getInstance(); //取当前日期
                calendar.setTime(defaultDate);

                int year = calendar.get(Calendar.YEAR); //获取年
                int month = calendar.get(Calendar.MONTH);//获取月份，0表示1月份
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                manager = getSupportFragmentManager();
                // Calendar.MONTH is zero-based, which is what DatePicker.init in the dialog
                // expects.
                mDateDialog.setDate("开始日期", year, month, day);
                // This tag is what onClockInLogFilterDateDialogOK checks to decide which field to
                // set.
                mDateDialog.show(manager, "StartDateDialog");
            }
        } else if (v.equals(mTextView_EndDate)) {
            // Same flow as the start date, under the EndDateDialog tag.
            FragmentManager manager = getSupportFragmentManager();
            Fragment dialog = manager.findFragmentByTag("EndDateDialog");
            if (dialog != null) {
                return;
            }

            Date defaultDate = null;
            if (mReceiveFilter.mEndDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    defaultDate = sdf.parse(mTextView_EndDate.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                defaultDate = getToday("yyyy-MM-dd");
            }
            if (defaultDate != null) {
                Calendar calendar = Calendar.getInstance(); //取当前日期
                calendar.setTime(defaultDate);

                int year = calendar.get(Calendar.YEAR); //获取年
                int month = calendar.get(Calendar.MONTH);//获取月份，0表示1月份
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                manager = getSupportFragmentManager();
                mDateDialog.setDate("结束日期", year, month, day);
                mDateDialog.show(manager, "EndDateDialog");
            }
        } else if (v.equals(mButton_Reset)) {
            // Reset clears the filter and the labels together, but nothing is returned until
            // confirm is tapped.
            mReceiveFilter.mStudentClassId = null;
            mReceiveFilter.mClassName = null;
            mReceiveFilter.mStartDate = null;
            mReceiveFilter.mEndDate = null;

            mTextView_ClassName.setText("全部");
            mTextView_StartDate.setText("不限");
            mTextView_EndDate.setText("不限");
        }
    }

    @Override
    public void onClockInLogFilterDateDialogCancel(ClockInLogFilterDateDialog dialog) {

    }

    @Override
    public void onClockInLogFilterDateDialogOK(ClockInLogFilterDateDialog dialog, int year, int month, int day) {
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // The month here is one-based, because the dialog adds one before calling back.
            // Parsing and reformatting pads the parts, so month 3 and day 5 become -03-05 in the
            // stored string.
            String dateString = year + "-" + month + "-" + day;
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (dialog.getTag().equals("StartDateDialog")) {
            String dateString = sdf.format(date);
            mTextView_StartDate.setText(dateString);
            mReceiveFilter.mStartDate = dateString;
        } else if (dialog.getTag().equals("EndDateDialog")) {
            String dateString = sdf.format(date);
            mTextView_EndDate.setText(dateString);
            mReceiveFilter.mEndDate = dateString;
        }
        // The dialog does not close itself on OK, so it is dismissed here after the field is
        // stored.
        mDateDialog.dismiss();
    }

    /**
     * Formats the current time with the pattern and parses it back. With yyyy-MM-dd this drops the
     * time of day and gives midnight of today in the default time zone.
     */
    private Date getToday(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getDefault()); //指定时区
        String todayString = sdf.format(new Date());

        java.text.DateFormat df = new SimpleDateFormat(format);
        Date todayDate = null;
        try {
            todayDate = df.parse(todayString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return todayDate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // Only the class id and name are copied, so the dates already set on this screen
                // are kept.
                TransferDataFilter receive = (TransferDataFilter) data.getSerializableExtra("TransferData");

                mReceiveFilter.mStudentClassId = receive.mStudentClassId;
                mReceiveFilter.mClassName = receive.mClassName;

                if (mReceiveFilter.mStudentClassId != null) {
                    mTextView_ClassName.setText(mReceiveFilter.mClassName);
                } else {
                    mTextView_ClassName.setText("全部");
                }
            }
        }
    }
}
