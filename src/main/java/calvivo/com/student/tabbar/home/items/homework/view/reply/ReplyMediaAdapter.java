/*
 * Binds ReplyMediaData to the cells of the reply attachment grid. A cell of type kTYPE_ADD shows
 * only the add icon. Every other cell shows, according to its status, a compressing text, its
 * thumbnail or a failure text, and always shows a delete button. A tap on delete asks the hosting
 * HomeworkReplyActivity, through onRemoveMediaAlertDialog, to confirm removing that item.
 */
package calvivo.com.student.tabbar.home.items.homework.view.reply;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.homework.controller.reply.HomeworkReplyActivity;
import calvivo.com.student.tabbar.home.items.homework.model.reply.ReplyMediaData;

public class ReplyMediaAdapter extends BaseAdapter {
    private LayoutInflater mInflater    = null;
    public Context         mContext     = null;
    /**
     * Must hold only ReplyMediaData, because each item is cast without a check.
     */
    public List            mData        = null;
    
    public ReplyMediaAdapter( Context context, List data ) {
        mInflater = LayoutInflater.from( context );
        mContext  = context;
        mData     = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem( int position ) {
        return mData.get( position );
    }

    @Override
    public long getItemId( int position ) {
        return position;
    }
    
    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) {
        TextView      addIconView  = null;
        TextView      loadingView  = null;
        ImageView     imageView    = null;
        ImageView     deleteView   = null;
        
        if( convertView == null )
            convertView = mInflater.inflate( R.layout.gridview_homework_reply_item, parent, false );
        
        final ReplyMediaData mediaData = (ReplyMediaData)mData.get( position );
        imageView    = (ImageView)convertView.findViewById( R.id.imageView );
        addIconView  = (TextView) convertView.findViewById( R.id.textView_addicon );
        loadingView  = (TextView) convertView.findViewById( R.id.textView_loading );
        deleteView   = (ImageView)convertView.findViewById( R.id.image_delete_key );

        // The image is cleared before any branch, so a reused cell never keeps an old thumbnail,
        // including on the add cell.
        imageView.setImageBitmap( null );
        // The add cell hides the delete button, so it can't be removed; its tap handling is left
        // to whoever listens to the grid.
        if( mediaData.mType == ReplyMediaData.kTYPE_ADD )
        {
            addIconView.setVisibility( View.VISIBLE );
            loadingView.setVisibility( View.INVISIBLE );
            imageView.setVisibility( View.INVISIBLE );
            deleteView.setVisibility( View.INVISIBLE );
        }
        else
        {
            // kSTATUS_NULL has no branch. A non-add cell in that state keeps the visibility left
            // by its previous use, with the image cleared and the delete button still wired.
            if( mediaData.mStatus == ReplyMediaData.kSTATUS_READING )
            {
                addIconView.setVisibility( View.INVISIBLE );
                loadingView.setVisibility( View.VISIBLE );
                imageView.setVisibility( View.INVISIBLE );
                deleteView.setVisibility( View.VISIBLE );
                
                loadingView.setText( "正在压缩" );
            }
            else if( mediaData.mStatus == ReplyMediaData.kSTATUS_OK )
            {
                addIconView.setVisibility( View.INVISIBLE );
                loadingView.setVisibility( View.INVISIBLE );
                imageView.setVisibility( View.VISIBLE );
                deleteView.setVisibility( View.VISIBLE );
                
                imageView.setImageURI( mediaData.mThumbnailUri );
            }
            else if( mediaData.mStatus == ReplyMediaData.kSTATUS_FAIL )
            {
                addIconView.setVisibility( View.INVISIBLE );
                loadingView.setVisibility( View.VISIBLE );
                imageView.setVisibility( View.INVISIBLE );
                deleteView.setVisibility( View.VISIBLE );
                
                loadingView.setText( "加载失败" );
            }
            
            // A new listener is set on each bind, so a reused cell deletes the item currently
            // bound to it and not an earlier one.
            deleteView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDelete( mediaData );
                }
            } );
        }

        return convertView;
    }
    
    private void onDelete( ReplyMediaData mediaData ) {
        // mContext must be a HomeworkReplyActivity, or the cast fails when delete is tapped.
        HomeworkReplyActivity activity = (HomeworkReplyActivity)mContext;
        activity.onRemoveMediaAlertDialog( mediaData );
    }
}
