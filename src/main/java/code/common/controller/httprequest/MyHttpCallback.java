/*
 * Callbacks through which MyHttpTaskString and MyHttpTaskBitmap deliver the session ID, text or
 * bitmap from a MyHttpRequest.
 */
package code.common.controller.httprequest;

import android.graphics.Bitmap;

public interface MyHttpCallback {

    /**
     * Called on the worker thread, before the finish callback, when a 200 response carries a
     * JSESSIONID cookie.
     */
    void onHttpRequestSessionID(MyHttpRequest httpRequest, String request);

    void onStringFinishLoading(MyHttpRequest httpRequest, String result);
    void onStringFailWithError(MyHttpRequest httpRequest);

    void onBitmapFinishLoading(MyHttpRequest httpRequest, Bitmap bitmap);
    void onBitmapFailWithError(MyHttpRequest httpRequest);

}
