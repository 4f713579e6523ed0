/*
 * Background task that performs one HTTP request and hands the outcome to hooks that subclasses
 * override. doInBackground builds the connection and sends any POST body. On status 200 it first
 * passes the headers to findSessionID, which may call requestSessionID, and then passes the body
 * stream to decodeInputStream. onPostExecute calls requestFinish with whether that succeeded. The
 * hooks do nothing here, so subclasses decide what the body becomes and whom to notify.
 */
package code.common.controller.httprequest;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class MyHttpTaskBasic extends AsyncTask<Void, Integer, Boolean> {

    // method
    private String mRequestMethod = "GET";
    private Boolean mIsUseCaches = false;

    private String mUrl;
    private String mSessionID;

    public MyHttpTaskBasic(String urlString, String requestMethod, boolean isUseCaches, String sessionID) {
        super();

        mUrl = urlString;
        mRequestMethod = requestMethod;
        mIsUseCaches = isUseCaches;
        mSessionID = sessionID;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean ret = false;

        // values to send
        String values = null;

        HttpURLConnection conn = null;
        try {
            URL mUrlAddress = null;
            // For POST the query part is moved into the body, e.g. "h/p?a=1" posts "a=1" to "h/p".
            // A URL without '?' is posted as it is, with no body.
            if (mRequestMethod.equals("POST") && mUrl.indexOf("?") >= 0) {
                String url = mUrl.substring(0, mUrl.indexOf("?"));
                values = mUrl.substring(mUrl.indexOf("?") + 1);
                mUrlAddress = new URL(url);
            } else {
                mUrlAddress = new URL(mUrl);
            }

            conn = (HttpURLConnection) mUrlAddress.openConnection();

            // The caller's session ID is sent back as a JSESSIONID cookie.
            if (mSessionID != null) {
                conn.setRequestProperty("Cookie","JSESSIONID="+mSessionID);
            }
            // This form content type is set for every method, including GET.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(mRequestMethod);
            conn.setDoInput(true);
            conn.setUseCaches(mIsUseCaches);

            // setDoOutput must come before getOutputStream. The body bytes use the platform
            // default charset.
            if (mRequestMethod.equals("POST") && values != null) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(values.getBytes());
            }

            int code = conn.getResponseCode();
            // Headers are read before the body, so requestSessionID runs before decodeInputStream
            // and before requestFinish.
            if (code == 200) {
                Map<String, List<String>> map = conn.getHeaderFields();
                findSessionID(map);

                InputStream is = conn.getInputStream();
                decodeInputStream(is);
                is.close();
                ret = true;
            }

        } catch (Exception e) {
            // Failures end with ret false, so requestFinish(false) reaches the subclass.
            System.out.println("conn:"+e.toString());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the main thread; a cancelled task skips this method, so requestFinish is not
        // called for it.
        requestFinish(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    // find sessionid
    private void findSessionID(Map<String, List<String>> map) {
        // Matches the header name "Set-Cookie" with exact case; the null key, which
        // HttpURLConnection uses for the status line, is skipped.
        for (String headkey: map.keySet()) {
            if (headkey != null && headkey.equals("Set-Cookie")) {
                List<String> valueList = map.get(headkey);
                for (String value : valueList) {
                    if (value != null) {
                        String key = "JSESSIONID";
                        // bIdx skips the name and '='. For "JSESSIONID=abc; Path=/", idx is 0,
                        // bIdx is 11 and eIdx is 14, which gives "abc".
                        int idx = value.indexOf(key);
                        if (idx >= 0) {
                            int bIdx = idx + key.length() + 1;
                            int eIdx = value.indexOf(";",idx);
                            // cookie without attributes has no trailing ';'
                            if (eIdx < 0) {
                                eIdx = value.length();
                            }
                            requestSessionID(value.substring(bIdx, eIdx));
                            // Only the first JSESSIONID found is reported.
                            return ;
                        }
                    }
                }
            }
        }
    }

    // method for override
    protected void decodeInputStream(InputStream is){

    }

    /**
     * Called on the worker thread from findSessionID.
     */
    protected void requestSessionID(String sessionID) {

    }

    /**
     * Called on the main thread from onPostExecute with the value doInBackground returned.
     */
    protected void requestFinish(Boolean result){

    }

}
