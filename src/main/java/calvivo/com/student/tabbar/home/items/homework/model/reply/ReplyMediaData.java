/*
 * Describes one cell of the reply media grid, which is either the "add" placeholder or an attached
 * image or video. The cell's type comes from the kTYPE constants and its load state from the
 * kSTATUS constants. ReplyMediaAdapter reads type and status to choose what the cell shows, and
 * keeps the source file handle alongside.
 */
package calvivo.com.student.tabbar.home.items.homework.model.reply;

import android.net.Uri;

import java.io.File;

import calvivo.com.student.tabbar.home.items.homework.controller.reply.FileFormUri;
import calvivo.com.student.tabbar.home.items.homework.model.content.MediaData;

public class ReplyMediaData extends MediaData {
    /**
     * The status values are 0, 1, 2 and 4, with no 3; MediaAdapter tests these same numbers on
     * MediaData.mStatus.
     */
    public static final int kSTATUS_NULL    = 0;
    public static final int kSTATUS_READING = 1;
    public static final int kSTATUS_OK      = 2;
    public static final int kSTATUS_FAIL    = 4;
    
    /**
     * kTYPE_ADD marks the placeholder cell that shows an add icon and has no delete button.
     */
    public static final int kTYPE_ADD   = 0;
    public static final int kTYPE_IMAGE = 1;
    public static final int kTYPE_VIDEO = 2;
    
    public int                mType         = ReplyMediaData.kTYPE_ADD;
    public String             mImageUrl     = null;
    public FileFormUri       mFileFormUri = null;
    
    
    public ReplyMediaData( int type ,FileFormUri fileFormUri ) {
        // Both superclass arguments are null; the fields set below are inherited from MediaData
        // and reset to their empty state.
        super( null, null );
        mType         = type;
        mStatus       = ReplyMediaData.kSTATUS_NULL;
        mCacheFile    = null;
        mThumbnailUri = null;
        mImageUrl     = null;
        
        mFileFormUri = fileFormUri;
    }
}
