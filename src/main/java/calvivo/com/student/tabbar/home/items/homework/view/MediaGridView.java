/*
 * Is a GridView that can grow to show all its rows instead of scrolling inside itself. This is
 * needed when the grid sits inside another scrolling view, such as a list row in ContentAdapter.
 * It only changes measuring when its own height is wrap_content.
 */
package calvivo.com.student.tabbar.home.items.homework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class MediaGridView extends GridView {
    
    public MediaGridView(Context context) {
        super(context);
    }
    
    public MediaGridView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }
    
    public MediaGridView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
    }
    
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        ViewGroup.LayoutParams lp     = null;
        int                    height = heightMeasureSpec;
        
        // With wrap_content height, measure tall enough to show every row
        lp = getLayoutParams();
        // Any other height, whether fixed or match_parent, keeps the parent's spec unchanged.
        if( lp.height == ViewGroup.LayoutParams.WRAP_CONTENT )
            height = View.MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST );
        super.onMeasure( widthMeasureSpec, height );
    }
    
}
