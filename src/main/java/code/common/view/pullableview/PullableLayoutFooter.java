/*
 * Footer row for a pullable list that shows an arrow, a spinner and a hint text, driven through
 * four integer states by setState. initView inflates the layout and builds two 180 ms rotations
 * around the arrow's centre: one flips it from 0 to -180 degrees and the other turns it back, both
 * held at their end angle. setState picks which of arrow or spinner is visible, plays the rotation
 * that matches the move from the previous state, sets the hint, and then records the new state.
 */
package code.common.view.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import calvivo.com.student.R;

public class PullableLayoutFooter extends LinearLayout {

    private ImageView mArrowImageView;
    private TextView mHintTextView;
    private Animation mRotateUpAnim;
    private Animation mRotateDownAnim;
    private ProgressBar mProgressBar;

    /**
     * Rotation length in milliseconds for both arrow animations.
     */
    private final int kROTATE_ANIM_DURATION = 180;

    public PullableLayoutFooter(Context context) {
        super(context);
        initView(context);
    }

    public PullableLayoutFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.pullable_footer, this);

        mArrowImageView = (ImageView) findViewById(R.id.footer_arrow);
        mHintTextView = (TextView) findViewById(R.id.footer_textview);
        mProgressBar = (ProgressBar) findViewById(R.id.footer_progressbar);

        mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateUpAnim.setDuration(kROTATE_ANIM_DURATION);
        // fillAfter keeps the arrow at its final angle once the animation ends instead of snapping
        // back.
        mRotateUpAnim.setFillAfter(true);
        mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateDownAnim.setDuration(kROTATE_ANIM_DURATION);
        mRotateDownAnim.setFillAfter(true);
    }

    public static final int kSTATE_NORMAL = 0;
    public static final int kSTATE_READY = 1;
    public static final int kSTATE_LOADING = 2;
    public static final int kSTATE_NO_MORE = 3;
    /**
     * Starts at NORMAL, matching the unrotated arrow from initView.
     */
    private int mState = kSTATE_NORMAL;

    public void setState(int state) {
        // A call with the current state does nothing, so repeated calls do not restart the
        // animation.
        if (state == mState) return ;

        // NO_MORE shows the spinner just like LOADING; only the hint text differs.
        if (state == kSTATE_LOADING || state == kSTATE_NO_MORE) {
            mArrowImageView.clearAnimation();
            mArrowImageView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mArrowImageView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        switch (state) {
            case kSTATE_NORMAL:
                // Going from READY to NORMAL plays the reverse flip; from LOADING the arrow was
                // hidden, so its held rotation is cleared instead.
                if (mState == kSTATE_READY) {
                    mArrowImageView.startAnimation(mRotateDownAnim);
                }
                if (mState == kSTATE_LOADING) {
                    mArrowImageView.clearAnimation();
                }
                mHintTextView.setText("上拉加载更多");
                break;
            case kSTATE_READY:
                if (mState != kSTATE_READY) {
                    mArrowImageView.clearAnimation();
                    mArrowImageView.startAnimation(mRotateUpAnim);
                    mHintTextView.setText("松开加载数据");
                }
                break;
            case kSTATE_LOADING:
                mHintTextView.setText("正在加载...");
                break;
            case kSTATE_NO_MORE:
                mHintTextView.setText("没有更多数据了");
                break;
        }

        // Recorded last because the switch compares against the previous state.
        mState = state;
    }

}
