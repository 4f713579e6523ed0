/*
 * Shows a bottom-anchored, full-width dialog whose wheel picker lists area codes and reports the
 * chosen code and its label to a callback. areaCode and areaCodeLabel are parallel arrays matched
 * by index, and the picker's value is that index. setCurrentAreaCode and setCallBack are meant to
 * be called before the dialog is created, since onCreateDialog reads the preset to pick the
 * starting row.
 */
package code.common.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import calvivo.com.student.R;

public class MyAreaCodeDialog extends DialogFragment implements
		android.view.View.OnClickListener, NumberPicker.OnValueChangeListener {
	// View
	private ImageButton mButton_Cancel;
	private ImageButton mButton_OK;
	private NumberPicker mPicker;
	// Data
	public String areaCode[] = new String[] { "86", "853" };
	public String areaCodeLabel[] = new String[] { "中国 +86", "澳门 +853" };
	// Delegate
	private MyAreaCodeDialogCallBack mCallBack = null;
	// Current Value
	private String currentAreaCode = "86";
	private String currentAreaCodeLabel = "中国 +86";

	public static interface MyAreaCodeDialogCallBack {
		void onMyAreaCodeDialogDone(MyAreaCodeDialog dialog, String areaCode,
				String areaCodeLabel);

		void onMyAreaCodeDialogCancel(MyAreaCodeDialog dialog);
	}

	@Override
	public void onClick(View v) {
		// The callback receives the selection before the dialog is dismissed.
		if (v.equals(mButton_OK)) {
			if (mCallBack != null) {
				mCallBack.onMyAreaCodeDialogDone(this, currentAreaCode,
						currentAreaCodeLabel);
				dismiss();
			}
		} else if (v.equals(mButton_Cancel)) {
			// Cancel dismisses first, then notifies.
			dismiss();
			if (mCallBack != null) {
				mCallBack.onMyAreaCodeDialogCancel(this);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.MyAreaCodeDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.my_areacode_dialog);
		dialog.setCanceledOnTouchOutside(true);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.BOTTOM;
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);

		mButton_Cancel = (ImageButton) dialog.findViewById(R.id.btn_cancel);
		mButton_OK = (ImageButton) dialog.findViewById(R.id.btn_ok);
		mPicker = (NumberPicker) dialog.findViewById(R.id.picker);
		// Blocking descendant focus keeps the picker's text field from taking focus, so no
		// keyboard opens and values can only be chosen by scrolling.
		mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mButton_Cancel.setOnClickListener(this);
		mButton_OK.setOnClickListener(this);
		mPicker.setOnValueChangedListener(this);

		mPicker.setMinValue(0);
		mPicker.setMaxValue(areaCodeLabel.length - 1);
		mPicker.setDisplayedValues(areaCodeLabel);
		// Choose Current value
		int currentIndex = 0;
		for (int i = 0; i < areaCode.length; i++) {
			if (areaCode[i].equals(currentAreaCode)) {
				currentIndex = i;
				break;
			}
		}
		// If the preset code is not in areaCode, index 0 stays selected and these lines overwrite
		// the preset, e.g. "44" becomes "86".
		currentAreaCode = areaCode[currentIndex];
		currentAreaCodeLabel = areaCodeLabel[currentIndex];
		mPicker.setValue(currentIndex);

		return dialog;
	}

	public void setCallBack(MyAreaCodeDialogCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// The guard keeps the index within both arrays.
		if (0 <= newVal && newVal < areaCode.length) {
			currentAreaCode = areaCode[newVal];
			currentAreaCodeLabel = areaCodeLabel[newVal];
		}
	}

	/**
	 * Takes effect only if called before onCreateDialog, which maps it to a picker index.
	 */
	public void setCurrentAreaCode(String currentAreaCode) {
		this.currentAreaCode = currentAreaCode;
	}

}
