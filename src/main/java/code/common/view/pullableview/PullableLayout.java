/*
 * Stacks a header, a scrolling list and a footer (children 0, 1 and 2) and moves all three by one
 * shared vertical offset as the user drags past the list's top or bottom. Releasing beyond the
 * header or footer height starts a refresh or load, parks that view in sight with a Scroller
 * animation, and calls the listener once the animation ends. initWithContext must run after the
 * children exist, since touch handling and positioning are skipped while mScroller is null;
 * scrollBack or setPullLoadNoMore ends an operation.
 */
package code.common.view.pullableview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import calvivo.com.student.R;

public class PullableLayout extends RelativeLayout {
	// Const
	private static final int kSCROLL_DURATION = 400; // 滚动动画的时长
	/**
	 * Drag distance is divided by this ratio while pulling out, e.g. a 9px finger move adds 5px of
	 * offset.
	 */
	private static final float kOFFSET_RADIO = 1.8f; // 实现了阻尼的效果
	// Header
	private PullableLayoutHeader mHeaderView;
	private int mHeaderViewHeight;
	private Scroller mScroller; // 用于完成滚动
	private float mLastY = -1;
	/**
	 * Positive when the header is pulled down, negative when the footer is pulled up, zero at
	 * rest.
	 */
	private int mOffsetY = 0;
	private boolean mEnablePullRefresh = true;
	private boolean mIsPullRefreshing = false;
	// Footer
	private boolean mEnablePullLoadMore = true;
	private boolean mIsPullLoading = false;
	private boolean mIsPullNoMore = false;
	private int mFooterViewHeight;
	private PullableLayoutFooter mFooterView;
	// Content
	private PullableListView mContentView;
	// Delegate
	private PullableListener mPullableListener = null;
	/**
	 * These flags defer onRefresh and onLoadMore until the Scroller finishes, so the callbacks run
	 * after the header or footer has settled.
	 */
	private boolean mIsRefreshCallBack = false;
	private boolean mIsLoadMoreCallBack = false;

	public interface PullableListener {
		void onRefresh();

		void onLoadMore();
	}

	public interface Pullable {
		boolean canPullDown();

		boolean canPullUp();
	}

	public PullableLayout(Context context) {
		super(context);
	}

	public PullableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The release thresholds come from the declared layout heights of header_content and
	 * footer_content, not from measured sizes.
	 */
	public void initWithContext(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator()); // 用于实现滚动
		mHeaderView = (PullableLayoutHeader) getChildAt(0); // Header
		LinearLayout.LayoutParams headerLP = (LinearLayout.LayoutParams) mHeaderView.findViewById(
				R.id.header_content).getLayoutParams();
		mHeaderViewHeight = headerLP.height;
		mContentView = (PullableListView) getChildAt(1);
		mFooterView = (PullableLayoutFooter) getChildAt(2); // Footer
		LinearLayout.LayoutParams footerLP = (LinearLayout.LayoutParams) mFooterView.findViewById(
				R.id.footer_content).getLayoutParams();
		mFooterViewHeight = footerLP.height;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Reapplying the offset after each layout keeps the footer under the content's newly
		// measured height; the move handling calls requestLayout so this runs.
		setViewOffsetY(mOffsetY);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mScroller != null) {
				// Stopping a running animation lets a new drag continue from wherever the offset
				// currently is.
				mScroller.forceFinished(true);
			}
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getY() - mLastY;
			mLastY = ev.getY();
			if (mScroller != null) {
				if (deltaY > 0) {
					// With the footer out, a downward drag first retracts it 1:1, clamped at 0 so
					// the same drag never also reveals the header.
					if (mOffsetY < 0) {
						mOffsetY += deltaY;
						if (mOffsetY > 0) {
							mOffsetY = 0;
						}
						updateFooterState(mOffsetY);
						requestLayout();
					} else {
						if (mContentView.canPullDown() && mEnablePullRefresh) {
							int step = (int) (deltaY / kOFFSET_RADIO);
							mOffsetY += step;
							// The fraction lost to the int cast is pushed back into mLastY: a 10px
							// move gives step 5, uses 9px, and moves mLastY back 1px so that pixel
							// counts on the next move.
							mLastY -= deltaY - step * kOFFSET_RADIO;
							updateHeaderState(mOffsetY);
							requestLayout();
						}
					}
				} else if (deltaY < 0) {
					if (mOffsetY > 0) {
						mOffsetY += deltaY;
						if (mOffsetY < 0) {
							mOffsetY = 0;
						}
						updateHeaderState(mOffsetY);
						requestLayout();
					} else {
						if (mContentView.canPullUp() && mEnablePullLoadMore) {
							int step = (int) (deltaY / kOFFSET_RADIO);
							mOffsetY += step;
							mLastY -= deltaY - step * kOFFSET_RADIO;
							updateFooterState(mOffsetY);
							requestLayout();
						}
					}
				}
			}
			// The child still sees every move, but the layout reports the event as consumed either
			// way.
			super.dispatchTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mScroller != null) {
				// A refresh starts only when the offset strictly exceeds the header height, e.g.
				// 61 with a 60px header, and no refresh or load is in progress.
				if (mOffsetY > 0) {
					// Refresh
					if (!mIsPullRefreshing
							&& !mIsPullLoading
							&& mContentView.canPullDown()
							&& mEnablePullRefresh
							&& mHeaderViewHeight < mOffsetY) {
						mIsPullRefreshing = true;
						mHeaderView.setState(2); // refreshing
						mFooterView.setVisibility(View.INVISIBLE);
						// A synthetic cancel makes the list drop its current gesture so it stops
						// reacting to the finger.
						mContentView
								.dispatchTouchEvent(MotionEvent.obtain(
										SystemClock.uptimeMillis(),
										SystemClock.uptimeMillis(),
										MotionEvent.ACTION_CANCEL, 0, 0, 0));
						if (mPullableListener != null) {
							mIsRefreshCallBack = true;
						}
					}
					// Runs whether or not a refresh began: it either animates to 0 or parks at the
					// header height.
					resetHeaderOffsetY();
				} else if (mOffsetY < 0) {
					// Load
					if (!mIsPullRefreshing
							&& !mIsPullLoading
							&& !mIsPullNoMore
							&& mContentView.canPullUp()
							&& mEnablePullLoadMore
							&& mFooterViewHeight < (-mOffsetY)) {
						mIsPullLoading = true;
						mFooterView.setState(2); // loading
						mHeaderView.setVisibility(View.INVISIBLE);
						mContentView
								.dispatchTouchEvent(MotionEvent.obtain(
										SystemClock.uptimeMillis(),
										SystemClock.uptimeMillis(),
										MotionEvent.ACTION_CANCEL, 0, 0, 0));
						if (mPullableListener != null) {
							mIsLoadMoreCallBack = true;
						}
					}
					resetFooterOffsetY();
				}
			}
		}
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller != null) {
			// Each frame copies the animated position into the offset and views, and posts another
			// invalidate until the Scroller is done.
			if (mScroller.computeScrollOffset()) {
				mOffsetY = mScroller.getCurrY();
				setViewOffsetY(mOffsetY);
				postInvalidate();
			}
			// isFinished stays true after the animation, so clearing the flags makes each callback
			// fire once.
			if (mScroller.isFinished()) {
				if (mIsRefreshCallBack) {
					mIsRefreshCallBack = false;
					mPullableListener.onRefresh();
				}
				if (mIsLoadMoreCallBack) {
					mIsLoadMoreCallBack = false;
					mPullableListener.onLoadMore();
				}
			}
		}
		super.computeScroll();
	}

	private void setViewOffsetY(int offsetY) {
		if (mScroller != null) {
			// The header sits its own height above the top and the footer right below the content;
			// with a 60px header and offset 30 the header is at -30 and the content at 30.
			mHeaderView.setY(-mHeaderView.getMeasuredHeight() + offsetY);
			mContentView.setY(offsetY);
			mFooterView.setY(mContentView.getMeasuredHeight() + offsetY);
		}
	}

	private void updateHeaderState(float scrollY) {
		// While refreshing, the header keeps its refreshing state instead of switching between
		// normal and ready.
		if (!mEnablePullRefresh || mIsPullRefreshing) {
			return;
		}
		if (scrollY > mHeaderViewHeight) {
			mHeaderView.setState(1); // ready to release
		} else {
			mHeaderView.setState(0); // normal
		}
	}

	private void updateFooterState(float scrollY) {
		if (!mEnablePullLoadMore || mIsPullLoading || mIsPullNoMore) {
			return;
		}
		if (scrollY < (-mFooterViewHeight)) {
			mFooterView.setState(1); // ready to release
		} else {
			mFooterView.setState(0); // normal
		}
	}

	private void resetHeaderOffsetY() {
		int finalScrollY;
		if (mOffsetY == 0) {
			return;
		}
		// During a refresh an offset at or below the header height is left where it is; a larger
		// one scrolls back to exactly the header height, e.g. from 90 by -30 to 60. Otherwise the
		// target is 0.
		if (mIsPullRefreshing && mOffsetY <= mHeaderViewHeight) {
			return;
		}
		finalScrollY = 0;
		if (mIsPullRefreshing && mOffsetY > mHeaderViewHeight) {
			finalScrollY = mHeaderViewHeight;
		}
		mScroller.startScroll(0, mOffsetY, 0, -mOffsetY + finalScrollY,
				kSCROLL_DURATION);
		invalidate();
	}

	private void resetFooterOffsetY() {
		int finalScrollY;
		if (mOffsetY == 0) {
			return;
		}
		// Mirror of the header case with a negative target: from -90 with a 60px footer, dy is 90
		// - 60 = 30, ending at -60.
		if (mIsPullLoading && (-mOffsetY) <= mFooterViewHeight) {
			return;
		}
		finalScrollY = 0;
		if (mIsPullLoading && (-mOffsetY) > mFooterViewHeight) {
			finalScrollY = mFooterViewHeight;
		}
		mScroller.startScroll(0, mOffsetY, 0, -mOffsetY - finalScrollY,
				kSCROLL_DURATION);
		invalidate();
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!mEnablePullRefresh) { // disable, hide the content
			mHeaderView.setVisibility(View.INVISIBLE);
		} else {
			mHeaderView.setVisibility(View.VISIBLE);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoadMore = enable;
		if (!mEnablePullLoadMore) {
			mFooterView.setVisibility(View.INVISIBLE);
		} else {
			mFooterView.setVisibility(View.VISIBLE);
		}
	}

	public void setPullLoadNoMore() {
		mFooterView.setState(3); // no more
		// Marking loading first makes scrollBack take its load branch unless a refresh is active,
		// and mIsPullNoMore then blocks later loads and keeps the footer's no-more state until a
		// refresh ends.
		mIsPullLoading = true;
		mIsPullNoMore = true;
		scrollBack();
	}

	public void autoRefresh() {
		if (mEnablePullRefresh && !mIsPullRefreshing) {
			mOffsetY = 0;
			// Animates from 0 to the header height without a touch, so the header appears as if
			// pulled and released; onRefresh follows when the animation ends.
			mScroller.startScroll(0, 0, 0, mHeaderViewHeight, kSCROLL_DURATION);
			invalidate();
			mIsPullRefreshing = true;
			mHeaderView.setState(2); // refreshing
			mFooterView.setVisibility(View.INVISIBLE);
			if (mPullableListener != null) {
				mIsRefreshCallBack = true;
			}
		}
	}

	public void scrollBack() {
		// Ending a refresh also clears the loading and no-more flags, so loading works again
		// afterwards.
		if (mIsPullRefreshing) {
			mIsPullRefreshing = false;
			mIsPullLoading = false;
			mIsPullNoMore = false;
			// If the footer side is out, the offset is left alone and only the flags change.
			if (mOffsetY < 0) {
				return;
			}
			mScroller.startScroll(0, mOffsetY, 0, -mOffsetY, kSCROLL_DURATION);
			invalidate();
			mHeaderView.setState(0); // normal
		} else if (mIsPullLoading) {
			mIsPullLoading = false;
			if (mOffsetY > 0) {
				return;
			}
			mScroller.startScroll(0, mOffsetY, 0, -mOffsetY, kSCROLL_DURATION);
			invalidate();
			if (!mIsPullNoMore) {
				mFooterView.setState(0); // normal
			}
		}
		// Reapplying the enable settings brings back the header or footer that was hidden during
		// the operation.
		setPullRefreshEnable(mEnablePullRefresh);
		setPullLoadEnable(mEnablePullLoadMore);
	}

	public void reset() {
		// Unlike scrollBack, this jumps straight to rest with no animation.
		mScroller.forceFinished(true);
		mIsPullRefreshing = false;
		mIsPullLoading = false;
		mIsPullNoMore = false;
		mOffsetY = 0;
		setViewOffsetY(0);
		setPullRefreshEnable(mEnablePullRefresh);
		setPullLoadEnable(mEnablePullLoadMore);
	}

	public void setPullableListener(PullableListener listener) {
		mPullableListener = listener;
	}
}
