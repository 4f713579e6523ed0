/*
 * Binds homework content entries to list rows that show a date, a text and, when the entry has
 * images, a grid of thumbnails. Each entry's mType chooses between two row layouts. Both layouts
 * must contain the same four view ids, because one binding path serves both. Tapping a thumbnail
 * is passed to the hosting HomeworkContentListActivity together with the entry and the image's
 * index.
 */
package calvivo.com.student.tabbar.home.items.homework.view.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.homework.controller.content.HomeworkContentListActivity;
import calvivo.com.student.tabbar.home.items.homework.model.content.HomeworkContentData;
import calvivo.com.student.tabbar.home.items.homework.view.MediaAdapter;
import calvivo.com.student.tabbar.home.items.homework.view.MediaGridView;

public class ContentAdapter extends BaseAdapter {
    private LayoutInflater mInflater    = null;
    public Context         mContext     = null;
    public List<HomeworkContentData> mData = null;
    
    public ContentAdapter( Context context, List data ) {
        mInflater = LayoutInflater.from( context );
        mContext  = context;
        mData     = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get( position );
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
        HomeworkContentData contentData = (HomeworkContentData)mData.get( position );
        // ListView reuses a recycled row only for an item of the same type, so a row inflated from
        // one layout is never bound to the other type.
        return contentData.mType;
    }
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        final HomeworkContentData contentData = (HomeworkContentData)mData.get( position );
        TextView           dateView    = null;
        TextView           textView    = null;
        LinearLayout       imgsLayout  = null;
        MediaGridView      gridView    = null;
        int                type        = 0;
        
        type = getItemViewType( position );
        // Type 1 uses the row1 layout and type 0 uses row2; a type of 0 or 1 is needed here, or
        // convertView stays null and the lookups below fail.
        if( type == 1 )
        {
            if( convertView == null )
                convertView = mInflater.inflate( R.layout.listview_homework_content_row1, parent, false );
        }
        else if( type == 0 )
        {
            if( convertView == null )
                convertView = mInflater.inflate( R.layout.listview_homework_content_row2, parent, false );
        }
        
        dateView   = (TextView) convertView.findViewById( R.id.textView_date );
        textView   = (TextView) convertView.findViewById( R.id.textView_text );
        imgsLayout = (LinearLayout)convertView.findViewById( R.id.linearLayout_images );
        gridView   = (MediaGridView)convertView.findViewById( R.id.gridView );
        
        dateView.setText( contentData.mDate );
        textView.setText( contentData.mContentText );
        // The image list must not be null, because size() is called on it directly.
        if( contentData.mImageList.size() > 0 )
        {
            imgsLayout.setVisibility( View.VISIBLE );
            // A new MediaAdapter is built on every bind, so a recycled row never shows the
            // previous entry's images.
            gridView.setAdapter( new MediaAdapter( mContext, contentData.mImageList ) );
            gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((HomeworkContentListActivity)mContext).onImageClick( contentData, position );
                }
            } );
        }
        else
        {
            imgsLayout.setVisibility( View.GONE );
        }

        return convertView;
    }
}
