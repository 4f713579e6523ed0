/*
 * A ListView that reports whether it sits at its top or bottom edge, answering
 * PullableLayout.Pullable so a surrounding layout can decide when a pull may start; over-scroll is
 * turned off in both constructors.
 */
package code.common.view.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullableListView extends ListView implements PullableLayout.Pullable {

    public PullableListView(Context context) {
        super(context);
        this.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public boolean canPullDown() {
        // An empty list allows pulling both ways. Otherwise pull-down needs the first item
        // wholly in view, its top at the list's top.
        if (this.getCount() == 0) {
            return true;
        } else if (this.getFirstVisiblePosition() == 0 && this.getChildAt(0).getTop() >= 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canPullUp() {
        // Pull-up needs the last item visible with its bottom within the measured height; the
        // child index is the last visible position minus the first, e.g. positions 5 to 12 give
        // child 7.
        if (this.getCount() == 0) {
            return true;
        } else if (this.getLastVisiblePosition() == (this.getCount() - 1)
                && this.getChildAt(this.getLastVisiblePosition() - this.getFirstVisiblePosition()).getBottom() <= this.getMeasuredHeight()) {
            return true;
        } else {
            return false;
        }
    }

}
