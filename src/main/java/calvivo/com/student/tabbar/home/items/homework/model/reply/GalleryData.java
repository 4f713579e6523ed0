/*
 * Holds one picture entry for the reply gallery: its id, file path, thumbnail path, whether it is
 * selected, its decoded bitmap and the background loader that produces that bitmap. GalleryAdapter
 * reads these fields to decide what to draw and whether a load must start.
 */
package calvivo.com.student.tabbar.home.items.homework.model.reply;

import android.graphics.Bitmap;

import calvivo.com.student.tabbar.home.items.homework.controller.reply.GalleryAsyncLoadedImage;

public class GalleryData {

    public boolean mIsSelected    = false;
    public String  mId            = null;
    public String  mPath          = null;
    public String  mThumbnailsPath = null;
    
    /**
     * Stays null until a bitmap has been loaded; GalleryAdapter draws it only if it has not been
     * recycled.
     */
    public Bitmap                mBitmap           = null;
    /**
     * A non-null loader means a load has already been started, so GalleryAdapter will not start
     * another for this entry.
     */
    public GalleryAsyncLoadedImage mAsyncLoadedImage = null;
    
    public GalleryData() {
        mIsSelected    = false;
        mId            = null;
        mPath          = null;
        mThumbnailsPath = null;
        
        mBitmap                     = null;
        mAsyncLoadedImage           = null;
    }
        
}
