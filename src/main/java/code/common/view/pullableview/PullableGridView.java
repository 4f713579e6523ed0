/*
 * Tells a PullableLayout when this grid is empty or scrolled fully to its top or bottom, so the
 * layout may start a pull-to-refresh or pull-to-load gesture.
 */
package code.common.view.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullableGridView extends GridView implements PullableLayout.Pullable {

	public PullableGridView(Context context) {
		super(context);
	}

	public PullableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		if (getCount() == 0) {
			// 没有item的时候也可以下拉刷新
			return true;
		} else if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0) {
			// 滑到顶部了
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean canPullUp() {
		// getChildAt counts only the attached visible children, so the last item's view sits at
		// the last visible position minus the first.
		if (getCount() == 0) {
			// 没有item的时候也可以上拉加载
			return true;
		} else if (getLastVisiblePosition() == (getCount() - 1)
				&& getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom() <= getMeasuredHeight()) {
			// 滑到底部了
			return true;
		} else {
			return false;
		}
	}

}
