/*
 * Starts string or bitmap fetches, and lets callers repeat or cancel them. Each request call
 * cancels a running task of the same kind and records the URL, session ID and type. It then builds
 * a fresh MyHttpTaskString or MyHttpTaskBitmap from the current mRequestMethod and mIsUseCaches,
 * because an AsyncTask runs only once. The tasks deliver their results to the shared
 * MyHttpCallback.
 */
package code.common.controller.httprequest;

import android.os.AsyncTask;

public class MyHttpRequest {

    private final int kREQUEST_TYPE_STRING = 0;
    private final int kREQUEST_TYPE_BITMAP = 1;

    private MyHttpCallback  pHttpCallback;
    private int             mRequestType;               // 0.string 1.bitmap
    private String          mUrl;
    private String          mSessionID = null;

    /**
     * Both public fields are read only when a task is built, so a change made after a request call
     * takes effect on the next request.
     */
    public  String          mRequestMethod = "GET";
    public  Boolean         mIsUseCaches = false;

    private MyHttpTaskString pTaskString;
    private MyHttpTaskBitmap pTaskBitmap;

    public MyHttpRequest(MyHttpCallback httpCallback) {
        pHttpCallback = httpCallback;
        mUrl = null;

        mRequestType = kREQUEST_TYPE_STRING;

    }

    public void requestString(String urlString) {
        requestString(urlString, null);
    }

    public void requestString(String urlString, String sessionID) {
        if(urlString == null || urlString.equals("")) {
            return ;
        }

        // cancel(true) interrupts the running task, and AsyncTask then calls onCancelled instead
        // of onPostExecute, so the old request's finish or fail callback does not fire.
        if(pTaskString != null && pTaskString.getStatus() == AsyncTask.Status.RUNNING) {
            pTaskString.cancel(true);
        }

        mUrl = urlString;
        mSessionID = sessionID;
        mRequestType = kREQUEST_TYPE_STRING;
        pTaskString = new MyHttpTaskString(this, pHttpCallback, mUrl, mRequestMethod, mIsUseCaches, mSessionID);
        pTaskString.execute();
    }

    public void requestBitmap(String urlString) {
        requestBitmap(urlString, null);
    }

    public void requestBitmap(String urlString, String sessionID) {
        if(urlString == null || urlString.equals("")) {
            return ;
        }
        if(pTaskBitmap != null && pTaskBitmap.getStatus() == AsyncTask.Status.RUNNING) {
            pTaskBitmap.cancel(true);
        }

        mUrl = urlString;
        mSessionID = sessionID;
        mRequestType = kREQUEST_TYPE_BITMAP;
        pTaskBitmap = new MyHttpTaskBitmap(this, pHttpCallback, mUrl, mRequestMethod, mIsUseCaches, mSessionID);
        pTaskBitmap.execute();
    }

    /**
     * Repeats the last URL and kind but passes a null session ID, so no cookie is sent even if the
     * original request had one.
     */
    public void requestAgain() {
        if(mUrl == null || mUrl.equals("")) {
            return ;
        }

        switch (mRequestType) {
            case kREQUEST_TYPE_STRING:
                requestString(mUrl);
                break;
            case kREQUEST_TYPE_BITMAP:
                requestBitmap(mUrl);
                break;
            default:
                break;
        }
    }

    /**
     * Drops both task references but keeps mUrl and mRequestType, so requestAgain still works
     * afterwards.
     */
    public void requestCancel() {
        if ( pTaskString != null)
        {
            if (pTaskString.getStatus() == AsyncTask.Status.RUNNING)
                pTaskString.cancel(true);
            pTaskString = null;
        }
        if ( pTaskBitmap != null)
        {
            if (pTaskBitmap.getStatus() == AsyncTask.Status.RUNNING)
                pTaskBitmap.cancel(true);
            pTaskBitmap = null;
        }
    }

}
