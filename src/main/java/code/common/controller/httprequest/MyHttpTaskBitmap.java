/*
 * Fetches an image through MyHttpTaskBasic and forwards the decoded Bitmap, or a failure, to
 * MyHttpCallback.
 */
package code.common.controller.httprequest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class MyHttpTaskBitmap extends MyHttpTaskBasic {

    private MyHttpRequest pHttpRequest;
    private MyHttpCallback pHttpCallback;

    private Bitmap mResult;

    public MyHttpTaskBitmap(MyHttpRequest httpRequest, MyHttpCallback httpCallback, String urlString, String requestMethod, boolean isUseCaches, String sessionID) {
        super(urlString, requestMethod, isUseCaches, sessionID);

        pHttpRequest = httpRequest;
        pHttpCallback = httpCallback;

        mResult = null;
    }

    @Override
    protected void requestSessionID(String sessionID) {
        super.requestSessionID(sessionID);
        // Relays the session ID on the worker thread.
        pHttpCallback.onHttpRequestSessionID(pHttpRequest, sessionID);
    }

    @Override
    protected void decodeInputStream(InputStream is) {
        super.decodeInputStream(is);
        // decodeStream returns null when the data is not an image. That null still reaches
        // onBitmapFinishLoading, because success depends only on the 200 status.
        mResult = BitmapFactory.decodeStream(is);
    }

    @Override
    protected void requestFinish(Boolean result) {
        super.requestFinish(result);
        if (result) {
            pHttpCallback.onBitmapFinishLoading(pHttpRequest, mResult);
        } else {
            pHttpCallback.onBitmapFailWithError(pHttpRequest);
        }
    }
}
