/*
 * Fills the picture picker grid of a dialog. Each cell shows a GalleryData bitmap together with a
 * selected or unselected overlay. If the bitmap is missing, the cell starts a
 * GalleryAsyncLoadedImage for that position and stores it on the entry, so the load runs once per
 * entry. A tap on a cell goes to GalleryDialog.onSelect with the cell's position, but only when a
 * dialog fragment was given.
 */
package calvivo.com.student.tabbar.home.items.homework.view.reply;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import code.common.other.GlobalCode;

import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.homework.controller.reply.GalleryAsyncLoadedImage;
import calvivo.com.student.tabbar.home.items.homework.controller.reply.GalleryDialog;
import calvivo.com.student.tabbar.home.items.homework.model.reply.GalleryData;

public class GalleryAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater mInflater     = null;
    /**
     * May be null; in that case cells get no tap handler. When it is set, it must be a
     * GalleryDialog.
     */
    public DialogFragment  mDialogFragment  = null;
    public Context         mContext      = null;
    public List            mData         = null;
    
    public GalleryAdapter( DialogFragment dialogFragment, Context context, List data ) {
        mInflater = LayoutInflater.from( context );
        mDialogFragment = dialogFragment;
        mContext  = context;
        mData     = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem( int i ) {
        return mData.get( i );
    }

    @Override
    public long getItemId( int i ) {
        return i;
    }
    
    @Override
    public View getView( final int position, View view, ViewGroup viewGroup ) {
        FrameLayout       frameLayout  = null;
        ImageView         imageView    = null;
        ImageView         imageView_n  = null;
        ImageView         imageView_s  = null;
        final GalleryData galleryData  = (GalleryData)mData.get( position );
        
        if( view == null )
            view = mInflater.inflate( R.layout.gridview_homework_gallery_item, viewGroup, false );
        
        frameLayout = (FrameLayout)view.findViewById( R.id.frameLayout );
        imageView   = (ImageView)view.findViewById( R.id.imageView );
        imageView_n = (ImageView)view.findViewById( R.id.imageView_n );
        imageView_s = (ImageView)view.findViewById( R.id.imageView_s );

        // The child images are made neither clickable nor focusable, so taps fall through to the
        // frameLayout listener and the grid's own item handling is not blocked by focusable
        // children.
        imageView.setClickable( false );
        imageView_n.setClickable( false );
        imageView_s.setClickable( false );
        frameLayout.setFocusable( false );
        imageView.setFocusable( false );
        imageView_n.setFocusable( false );
        imageView_s.setFocusable( false );
        
        // Clearing first keeps a recycled cell from showing another entry's bitmap while this
        // entry is still loading.
        imageView.setImageBitmap( null );
        if( galleryData.mBitmap != null )
        {
            // A recycled bitmap can't be drawn, so such a cell stays blank, and no new load starts
            // because mBitmap is still set.
            if( galleryData.mBitmap.isRecycled() == false )
                imageView.setImageBitmap( galleryData.mBitmap );
        }
        else if( galleryData.mAsyncLoadedImage == null )
        {
            // The loader receives this adapter and the position, so it can find the entry and
            // refresh the grid once the bitmap is ready.
            galleryData.mAsyncLoadedImage = new GalleryAsyncLoadedImage( mContext, this, position );
            galleryData.mAsyncLoadedImage.execute();
        }
        
        // Exactly one of the two overlays is visible: imageView_s when the entry is selected,
        // imageView_n otherwise.
        if( galleryData.mIsSelected == true )
        {
            imageView_n.setVisibility( View.INVISIBLE );
            imageView_s.setVisibility( View.VISIBLE );
        }
        else
        {
            imageView_n.setVisibility( View.VISIBLE );
            imageView_s.setVisibility( View.INVISIBLE );
        }

        if( mDialogFragment != null )
        {
            // The listener captures the final position, so onSelect receives the index of the
            // entry bound on this pass.
            frameLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((GalleryDialog)mDialogFragment).onSelect( position );
                }
            } );
        }

        return view;
    }
    
    @Override
    public void onClick( View view ) {
        GlobalCode.print( "onClick" );
    }
}
