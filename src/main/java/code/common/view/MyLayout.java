/*
 * A LinearLayout that guesses whether the soft keyboard is open from how the height it is offered
 * changes between measure passes, and calls the listener only when that guess flips.
 */
package code.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MyLayout extends LinearLayout {

	// keyboard is hided by default.
	private boolean isKeyboardShown = false;
	private OnSoftKeyboardListener onSoftKeyboardListener;

	public MyLayout(Context context) {
		super(context);
	}

	public MyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a listener there is nothing to report, so only the normal measure runs.
		if (onSoftKeyboardListener == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// getMeasuredHeight still holds the previous pass's height because super.onMeasure runs
		// only after the check; 1800 before and 1100 now reports shown, and an equal or larger
		// height reports hidden.
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// the available height shrinking below the last measure means the keyboard is up
		if (getMeasuredHeight() > height) {
			if (!isKeyboardShown) {
				isKeyboardShown = true;
				onSoftKeyboardListener.onKeyboardShown();
			}
		} else {
			if (isKeyboardShown) {
				isKeyboardShown = false;
				onSoftKeyboardListener.onKeyboardHidden();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public final void setOnSoftKeyboardListener(
			OnSoftKeyboardListener onSoftKeyboardListener) {
		this.onSoftKeyboardListener = onSoftKeyboardListener;
	}

	public interface OnSoftKeyboardListener {
		void onKeyboardShown();

		void onKeyboardHidden();
	}

}
