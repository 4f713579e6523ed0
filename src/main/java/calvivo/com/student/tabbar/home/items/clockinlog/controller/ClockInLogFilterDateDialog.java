/*
 * Shows a full-width date picker dialog at the bottom of the screen and hands the picked date back
 * through onCallBack. setDate must be called before show, because onCreateDialog reads the stored
 * title and date to set up the picker. The stored month is zero-based, while the month passed to
 * onClockInLogFilterDateDialogOK is one-based.
 */
package calvivo.com.student.tabbar.home.items.clockinlog.controller;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import calvivo.com.student.R;

public class ClockInLogFilterDateDialog extends DialogFragment implements View.OnClickListener, DatePicker.OnDateChangedListener {

    public interface onCallBack {
        void onClockInLogFilterDateDialogCancel(ClockInLogFilterDateDialog dialog);

        void onClockInLogFilterDateDialogOK(ClockInLogFilterDateDialog dialog, int year, int month, int day);
    }

    /**
     * Stays null until setCallBack is called; with no callback, OK does nothing and cancel only
     * dismisses.
     */
    private onCallBack mCallBack = null;
    private DatePicker mDatePicker;
    private ImageButton mButton_OK;
    private ImageButton mButton_Cancel;
    private TextView mTextView;

    private String mTitle;
    private int mYear;
    private int mMonth;
    private int mDay;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.ClockInLogDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//不显示程序的标题栏
        dialog.setContentView(R.layout.clockinlog_dialog);
        // Closing by an outside touch goes through no onClick path, so neither callback method
        // runs.
        dialog.setCanceledOnTouchOutside(true); //外部点击取消

        // 设置宽度为屏宽、靠近屏幕底部。
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        mDatePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        mButton_OK = (ImageButton) dialog.findViewById(R.id.btn_ok);
        mButton_Cancel = (ImageButton) dialog.findViewById(R.id.btn_cancel);
        mTextView = (TextView) dialog.findViewById(R.id.textView);

        mButton_OK.setOnClickListener(this);
        mButton_Cancel.setOnClickListener(this);

        // The stored month is zero-based, as DatePicker expects.
        mDatePicker.init(mYear, mMonth, mDay, this);
        mTextView.setText(mTitle);

        return dialog;
    }

    public void setDate(String title, int year, int month, int day) {
        mTitle = title;
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public void setCallBack(onCallBack listener) {
        mCallBack = listener;
    }

    @Override
    public void onClick(View v) {
        // OK leaves dismissing to the callback, which in the filter activity happens after the
        // date is stored.
        if (v.equals(mButton_OK)) {
            if (mCallBack != null) {
                int year = mDatePicker.getYear();
                int month = mDatePicker.getMonth() + 1; //0-11 + 1
                int day = mDatePicker.getDayOfMonth();

                mCallBack.onClockInLogFilterDateDialogOK(this, year, month, day);
            }
        } else if (v.equals(mButton_Cancel)) {
            // Cancel dismisses first, then notifies.
            this.dismiss();
            if (mCallBack != null) {
                mCallBack.onClockInLogFilterDateDialogCancel(this);
            }
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    }

}
