/*
 * Uploads one payload to a URL with an HTTP PUT on a background thread, then reports the response
 * text through MyUploadCallback. Each upload overload stores the URL and payload, sets mType and
 * starts the task. doInBackground uses mType to pick one of three senders. On status 200, each
 * sender reads the body into mResult through decodeInputStream. onPostExecute then calls the
 * finish or fail callback with mResult on the main thread. An AsyncTask can be executed only once,
 * so each instance carries one upload; a second upload call on the same instance throws from
 * execute.
 */
package code.common.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class MyUpload extends AsyncTask<Void, Integer, Boolean> {

    private MyUploadCallback mUploadCallback;
    private Context mContext;

    /**
     * Only 0, 1 and 2 reach a sender; any other value makes doInBackground return false.
     */
    private int mType = 0;      // 0.file, 1:bitmap, 2:base64

    private String mURL = null;
    private File mFile = null;
    private Bitmap mBitmap = null;
    private String mBase64 = null;

    /**
     * Written only by decodeInputStream after a 200 response, so the fail callback receives null
     * when the request failed before any body was read.
     */
    private String mResult;

    public MyUpload(Context context, MyUploadCallback callback) {
        mContext = context;
        mUploadCallback = callback;
    }

    /**
     * The file's bytes are sent unchanged by doInBackgroundWithFile.
     */
    public void upload(String url, File file) {
        mURL  = url;
        mFile = file;
        mType = 0;
        this.execute();
    }
    public void upload(String url, Bitmap bitmap) {
        mURL    = url;
        mBitmap = bitmap;
        mType   = 1;
        this.execute();
    }
    public void upload(String url, String base64) {
        mURL    = url;
        mBase64 = base64;
        mType   = 2;
        this.execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Runs on the worker thread; the returned value becomes the result argument of
        // onPostExecute.
        if (mType == 0)
            return doInBackgroundWithFile();
        else if (mType == 1)
            return doInBackgroundWithBitmap();
        else if (mType == 2)
            return doInBackgroundWithBase64();
        return false;
    }

    protected boolean doInBackgroundWithFile() {
        boolean ret = false;

        HttpURLConnection conn = null;

        try {
            // The boundary appears only in the Content-Type header; the body written below is the
            // raw file content.
            String boundary = UUID.randomUUID().toString();
            URL url = new URL(mURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
            // Content-Length is taken from the file size before streaming, so the file must keep
            // that length while it is being sent.
            conn.setRequestProperty("Content-Length", String.valueOf(mFile.length()));

            OutputStream os     = conn.getOutputStream();
            InputStream is      = new FileInputStream(mFile);

            byte[] buffer       = new byte[1024];
            int len             = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            is.close();
            os.close();

            // getResponseCode waits for the server's reply; only exactly 200 counts as success, so
            // a 201 or 204 is reported as failure.
            int code = conn.getResponseCode();
            if (code == 200) {
                is = conn.getInputStream();
                decodeInputStream(is);
                is.close();
                ret = true;
            }

        } catch (Exception e) {
            // Any exception, such as a malformed URL, an I/O error or a null file, leaves ret
            // false and sends the task down the fail callback.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    protected boolean doInBackgroundWithBitmap() {
        boolean ret = false;

        HttpURLConnection conn = null;

        FileOutputStream fos = null;
        File image = null;

        try {
            // The external cache is used when external storage is mounted or is not removable;
            // otherwise the internal cache is used. The name is "upload" plus the current
            // milliseconds plus ".jpg".
            if ("mounted".equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
                image = new File(mContext.getExternalCacheDir(), "upload" + System.currentTimeMillis() + ".jpg");
            } else {
                image = new File(mContext.getCacheDir(), "upload"+System.currentTimeMillis()+".jpg");
            }

            fos = new FileOutputStream(image);
            // JPEG at quality 100; the size of this compressed file, not of the bitmap in memory,
            // later becomes Content-Length.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            String boundary = UUID.randomUUID().toString();
            URL url = new URL(mURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
            conn.setRequestProperty("Content-Length", String.valueOf(image.length()));

            OutputStream os     = conn.getOutputStream();
            InputStream is      = new FileInputStream(image);

            byte[] buffer       = new byte[1024];
            int len             = 0;
            while((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }

            is.close();
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            if (code == 200) {
                is = conn.getInputStream();
                decodeInputStream(is);
                is.close();
                ret = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // The temporary JPEG is deleted in finally, whether the upload succeeded or failed.
            if (image != null) {
                image.delete();
            }
        }
        return ret;
    }

    protected boolean doInBackgroundWithBase64() {
        boolean ret = false;

        HttpURLConnection conn = null;
        try {
            URL autoLoginUrl = new URL(mURL);
            conn = (HttpURLConnection) autoLoginUrl.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");
            // The length comes from getBytes() in the platform charset while the writer encodes
            // UTF-8; for base64 text, which is ASCII, both byte counts are equal.
            conn.setRequestProperty("Content-Length", "" + mBase64.getBytes().length);
            conn.setRequestProperty("Connection", "Keep-Alive");
            OutputStream os = conn.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(mBase64);
            writer.flush();
            // Closing the writer pushes the encoded text into os before the response code is
            // requested.
            writer.close();
            os.close();

            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream is = conn.getInputStream();
                decodeInputStream(is);
                is.close();
                ret = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    // response
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the main thread. A false result covers non-200 replies, exceptions and an
        // unknown mType.
        if (result) {
            mUploadCallback.onUploadFinishLoading(MyUpload.this, mResult);
        } else {
            mUploadCallback.onUploadFailWithError(MyUpload.this, mResult);
        }
    }

    /**
     * Buffers the whole stream in memory and decodes it with the platform default charset. If a
     * read fails, mResult becomes the empty string.
     */
    protected void decodeInputStream(InputStream is) {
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
        }

        mResult = str;
    }

}
