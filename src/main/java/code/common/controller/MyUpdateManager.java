/*
 * Downloads an installer package from a URL on a background thread into a cache file, then, back
 * on the UI thread, hands it to the system installer through a FileProvider URI or shows a failure
 * alert. The progress dialog is created with the manager and shown for the download. free
 * dismisses it and clears the activity, after which a download result that arrives later is
 * ignored.
 */
package code.common.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import code.common.other.GlobalCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new package in the background and hands it to the installer.
 */
public class MyUpdateManager {

    private Activity mActivity;
    private ProgressDialog mProgressDialog;

    public MyUpdateManager(Activity activity) {
        mActivity = activity;
        mProgressDialog = GlobalCode.newProgressDialog(activity);
    }

    public void free() {
        mProgressDialog.dismiss();
        mActivity = null;
    }

    public void downloadAPK(final String url) {
        final File file;
        // The external cache is used when storage is mounted or not removable, otherwise the app's
        // internal cache; each download overwrites the same update.apk.
        if ("mounted".equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            file = new File(mActivity.getExternalCacheDir(), "update.apk");
        } else {
            file = new File(mActivity.getCacheDir(), "update.apk");
        }
        // The thread keeps its own reference because free may null mActivity before the download
        // ends, and runOnUiThread still needs an activity.
        final Activity activity = mActivity;

        mProgressDialog.setMessage("下载中...");
        mProgressDialog.show();

        new Thread(() -> {
            boolean ret = false;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                // Only status 200 writes the file; any other code or an exception leaves success
                // false and leads to the failure alert.
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(file);
                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    is.close();
                    ret = true;
                }
            } catch (Exception e) {
                GlobalCode.print(e.toString());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            final boolean success = ret;
            activity.runOnUiThread(() -> {
                // free() 之后不再处理
                if (mActivity == null) {
                    return;
                }
                mProgressDialog.dismiss();
                if (success) {
                    // The authority must match the FileProvider declared for the package, and the
                    // file must lie in its configured paths, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(mActivity, "calvivo.com.student.fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // Lets the installer read the content URI without its own storage permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mActivity.startActivity(intent);
                } else {
                    GlobalCode.alert(mActivity, "提示", "下载失败，请稍后重试！");
                }
            });
        }).start();
    }
}
