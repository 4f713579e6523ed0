/*
 * Is a RelativeLayout that always measures itself as a square as wide as the space it is given.
 * This lets gallery and reply grid cells keep equal sides whatever the column width.
 */
package calvivo.com.student.tabbar.home.items.homework.view.reply;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout  {

    public SquareLayout( Context context ) {
        super( context );
        
    }
    
    public SquareLayout( Context context, AttributeSet attrs ) {
        
        super( context, attrs );
        
    }
    
    public SquareLayout( Context context, AttributeSet attrs, int defStyleAttr ) {
        
        super( context, attrs, defStyleAttr );
        
    }
    
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // 强制设置大小，保证是否正方形。
        setMeasuredDimension( getDefaultSize( 0, widthMeasureSpec ), getDefaultSize( 0, heightMeasureSpec ) );
        // getDefaultSize(0, spec) returns the spec's size for EXACTLY and AT_MOST and 0 for
        // UNSPECIFIED, so the measured width is the width offered by the parent.
        setMeasuredDimension( getDefaultSize( 0, widthMeasureSpec ), getDefaultSize( 0, heightMeasureSpec ) );

        // The measured width becomes an EXACTLY spec that is used for both sides. For example, a
        // 300 px column width lays out the children in a 300 by 300 box, and any height offered by
        // the parent is ignored.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec( getMeasuredWidth(), View.MeasureSpec.EXACTLY );
        heightMeasureSpec = widthMeasureSpec;
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }
    
}
