package calvivo.com.student.tabbar.home.items.homework.model.content;

import android.net.Uri;

import java.io.File;

import code.common.controller.httprequest.MyHttpRequest;

/**
 * One downloadable image of a homework, reply or remark. mStatus uses the values of
 * ReplyMediaData: 0 not loaded, 1 downloading, 2 cached (mCacheFile and mThumbnailUri set),
 * 4 failed.
 */
public class MediaData {
    public int           mStatus       = 0;
    public String        mDownloadUrl  = null;
    public MyHttpRequest mHttpRequest  = null;
    public File          mCacheFile    = null;
    public Uri           mThumbnailUri = null;

    /**
     * The request is the one that downloads this image; its callbacks are matched back to this
     * item by the request object.
     */
    public MediaData( String url, MyHttpRequest httpRequest ) {
        // Repeats the field initialisers; a new item always starts not loaded, with no cache file
        // or thumbnail until status 2.
        mStatus       = 0;
        mDownloadUrl  = url;
        mHttpRequest  = httpRequest;
        mCacheFile    = null;
        mThumbnailUri = null;
    }
}
