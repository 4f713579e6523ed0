/*
 * Binds a list of MediaData to grid cells that show either a thumbnail or a status text. The
 * status number decides the cell's look. 0 and 1 show a waiting text, 2 shows the thumbnail from
 * mThumbnailUri, and 4 shows a failure text. ContentAdapter builds one of these for each content
 * row's image grid.
 */
package calvivo.com.student.tabbar.home.items.homework.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.homework.model.content.MediaData;

public class MediaAdapter extends BaseAdapter {
    private LayoutInflater mInflater    = null;
    public Context         mContext     = null;
    /**
     * Raw list that must hold only MediaData items, because getView casts each item without
     * checking.
     */
    public List            mData        = null;
    
    public MediaAdapter( Context context, List data ) {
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
    public View getView( int position, View convertView, ViewGroup parent ) {
        MediaData     mediaData = null;
        TextView      textView  = null;
        ImageView     imageView = null;
        
        // Recycles the passed view when there is one; the image is then cleared below so that an
        // old thumbnail never stays on a reused cell.
        if( convertView == null )
            convertView = mInflater.inflate( R.layout.gridview_homework_image_item, parent, false );
        
        mediaData = (MediaData)mData.get( position );
        imageView = (ImageView)convertView.findViewById( R.id.imageView );
        textView  = (TextView) convertView.findViewById( R.id.textView );

        imageView.setImageBitmap( null );
        // These numbers match ReplyMediaData's kSTATUS_NULL, READING, OK and FAIL. No branch
        // handles any other value, so such a cell keeps the visibility left by its previous use,
        // with its image cleared.
        if( mediaData.mStatus == 0 )
        {
            textView.setVisibility( View.VISIBLE );
            imageView.setVisibility( View.INVISIBLE );
            
            textView.setText( "准备加载" );
        }
        else if( mediaData.mStatus == 1 )
        {
            textView.setVisibility( View.VISIBLE );
            imageView.setVisibility( View.INVISIBLE );
            
            textView.setText( "正在加载" );
        }
        else if( mediaData.mStatus == 2 )
        {
            textView.setVisibility( View.INVISIBLE );
            imageView.setVisibility( View.VISIBLE );
            
            // Only the loaded state shows the image; the thumbnail is read from the URI each time
            // the cell is bound.
            imageView.setImageURI( mediaData.mThumbnailUri );
        }
        else if( mediaData.mStatus == 4 )
        {
            textView.setVisibility( View.VISIBLE );
            imageView.setVisibility( View.INVISIBLE );
            
            textView.setText( "加载失败" );
        }

        return convertView;
    }
}
