/*
 * Header row for a pullable list with an arrow, a spinner and a hint, switched among three states
 * by setState. initView inflates the header layout and builds two 180 ms rotations about the
 * arrow's centre, one from 0 to -180 degrees and one back, each held at its end angle. setState
 * shows the spinner only while refreshing, plays the flip that matches the move from the old
 * state, sets the hint, and stores the new state last.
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

public class PullableLayoutHeader extends LinearLayout {

    private ImageView mArrowImageView;
    private TextView mHintTextView;
    private ProgressBar mProgressBar;

    private Animation mRotateUpAnim;
    private Animation mRotateDownAnim;

    private final int kROTATE_ANIM_DURATION = 180;

    public PullableLayoutHeader(Context context) {
        super(context);
        initView(context);
    }

    public PullableLayoutHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.pullable_header, this);

        mArrowImageView = (ImageView) findViewById(R.id.header_arrow);
        mHintTextView = (TextView) findViewById(R.id.header_textview);
        mProgressBar = (ProgressBar) findViewById(R.id.header_progressbar);

        mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateUpAnim.setDuration(kROTATE_ANIM_DURATION);
        mRotateUpAnim.setFillAfter(true);
        mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateDownAnim.setDuration(kROTATE_ANIM_DURATION);
        mRotateDownAnim.setFillAfter(true);
    }

    public static final int kSTATE_NORMAL = 0;
    public static final int kSTATE_READY = 1;
    public static final int kSTATE_REFRESHING = 2;
    /**
     * Begins at NORMAL to match the unrotated arrow.
     */
    private int mState = kSTATE_NORMAL;

    public void setState(int state) {
        // Same-state calls return at once, so the flip animation is not restarted.
        if (state == mState) return ;

        // Clearing the animation before hiding the arrow drops any held rotation, so the arrow
        // reappears unrotated later.
        if (state == kSTATE_REFRESHING) {
            mArrowImageView.clearAnimation();
            mArrowImageView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mArrowImageView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        switch (state) {
            case kSTATE_NORMAL:
                // Leaving READY plays the reverse flip back to 0 degrees; leaving REFRESHING just
                // clears, since the arrow was hidden.
                if (mState == kSTATE_READY) {
                    mArrowImageView.startAnimation(mRotateDownAnim);
                }
                if (mState == kSTATE_REFRESHING) {
                    mArrowImageView.clearAnimation();
                }
                mHintTextView.setText("下拉刷新");
                break;
            case kSTATE_READY:
                if (mState != kSTATE_READY) {
                    // Clearing first stops any half-played down flip before the up flip starts
                    // from 0 degrees.
                    mArrowImageView.clearAnimation();
                    mArrowImageView.startAnimation(mRotateUpAnim);
                    mHintTextView.setText("松开刷新数据");
                }
                break;
            case kSTATE_REFRESHING:
                mHintTextView.setText("正在刷新...");
                break;
        }

        mState = state;
    }

}
