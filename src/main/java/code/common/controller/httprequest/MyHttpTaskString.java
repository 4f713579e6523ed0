/*
 * Fetches text through MyHttpTaskBasic, reads the whole body into a String on the worker thread,
 * and forwards it or a failure to MyHttpCallback.
 */
package code.common.controller.httprequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MyHttpTaskString extends MyHttpTaskBasic {

    private MyHttpRequest pHttpRequest;
    private MyHttpCallback pHttpCallback;

    private String mResult;

    public MyHttpTaskString(MyHttpRequest httpRequest, MyHttpCallback httpCallback, String urlString, String requestMethod, boolean isUseCaches, String sessionID) {
        super(urlString, requestMethod, isUseCaches, sessionID);

        pHttpRequest = httpRequest;
        pHttpCallback = httpCallback;

        mResult = null;
    }

    @Override
    protected void requestSessionID(String sessionID) {
        super.requestSessionID(sessionID);
        // Relays the session ID on the worker thread, before the text result arrives.
        pHttpCallback.onHttpRequestSessionID(pHttpRequest, sessionID);
    }

    @Override
    protected void decodeInputStream(InputStream is) {
        super.decodeInputStream(is);
        // The text is built during doInBackground, so mResult is ready before requestFinish runs
        // on the main thread.
        mResult = __changeInputStream(is);
    }

    @Override
    protected void requestFinish(Boolean result) {
        super.requestFinish(result);
        if (result) {
            pHttpCallback.onStringFinishLoading(pHttpRequest, mResult);
        } else {
            pHttpCallback.onStringFailWithError(pHttpRequest);
        }
    }

    /**
     * Reads until -1 and decodes with the platform default charset. A read error returns "", which
     * the base class still reports as success, so onStringFinishLoading then receives an empty
     * string.
     */
    private String __changeInputStream(InputStream is) {
        String str = "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        try {
            while(true) {
                int readLen = is.read(buff);
                if (-1 == readLen) {
                    break;
                }
                bos.write(buff, 0, readLen);
            }
            str = new String(bos.toByteArray());
            bos.close();
        } catch (Exception e) {
            return str;
        }

        return str;
    }
}
