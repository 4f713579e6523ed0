/*
 * Turns an image Uri into an upright JPEG file in the app's cache on a background thread and
 * reports the result through FileFormUriCallback. get stores the Uri and starts the task.
 * doInBackground decodes the image, rotates it by its EXIF orientation, shrinks it when its JPEG
 * size exceeds 4 MB and writes it under an upload folder. onPostExecute then passes the file, or a
 * failure, to the callback on the UI thread. mResultFile carries the written file from the
 * background step to onPostExecute.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.reply;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileFormUri extends AsyncTask<Void, Integer, Boolean > {
    private Context mContext;
    private Uri mUri;
    /**
     * Set once the output file is named; onPostExecute passes it on only when the task returned
     * true.
     */
    private File mResultFile = null;

    private FileFormUriCallback mCallback;
    public FileFormUri(Context context, FileFormUriCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
    }
    /**
     * An AsyncTask can run only once, so each instance converts a single Uri; calling get a second
     * time makes execute throw IllegalStateException.
     */
    public void get(Uri uri) {
        this.mUri = uri;
        execute();
    }
    /*執行非同步工作*/
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = true;
        try {
            Uri uri = mUri;
            InputStream input = mContext.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decodes the whole image at full size (inSampleSize 1). If the decoder cannot read
            // the stream, outWidth and outHeight stay at -1 and the bitmap is null, and the next
            // check turns that into a false result.
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            if (originalWidth == -1 || originalHeight == -1 || bitmap == null) {
                return false;
            }

            // The EXIF data is read from the Uri's content stream where the platform allows it.
            // Older versions read it from the Uri's path, which only works for file Uris.
            ExifInterface exif;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                InputStream exifInput = mContext.getContentResolver().openInputStream(uri);
                try {
                    exif = new ExifInterface(exifInput);
                } finally {
                    exifInput.close();
                }
            } else {
                exif = new ExifInterface(mUri.getPath());//輸入路徑
            }
            int degree = 0;
            int orientation =
                    exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotations are mapped; mirrored and transposed orientations, and
            // a missing tag, leave degree at 0 and the pixels unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;//旋轉90度
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;//旋轉180度
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;//旋轉270度
                    break;
            }

            Bitmap resultBitmap = null;

            if (degree > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                resultBitmap = Bitmap.createBitmap(bitmap,
                        0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else {
                // With no rotation, this copy may be the source bitmap itself, which is why the
                // recycle calls at the end check isRecycled before each one.
                resultBitmap = Bitmap.createBitmap(bitmap,
                        0, 0, bitmap.getWidth(), bitmap.getHeight());
            }

            double mb = getBitmapMB(resultBitmap) ;
            // Oversized images are shrunk by decoding their JPEG bytes again with a sample size of
            // ceil(mb / 4). For 6 MB that is ceil(1.5) = 2, which halves width and height. The
            // decoder rounds sample sizes down to a power of two, so 9 MB gives 3 but decodes as
            // 2.
            if (mb > 4) {
                //將bitmap轉換為OutputStream
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                //開始計算壓縮
                options = new BitmapFactory.Options();
                options.inSampleSize = (int) Math.ceil(mb / 4);
                ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
                Bitmap sampledBitmap = BitmapFactory.decodeStream(in, null, options);
                resultBitmap.recycle();
                resultBitmap = sampledBitmap;
            }



            File cacheDir;

            // The external cache is used when external storage is mounted or built in; otherwise
            // the internal cache directory is used.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                    !Environment.isExternalStorageRemovable() ) {
                cacheDir = mContext.getExternalCacheDir();
            } else {
                cacheDir = mContext.getCacheDir();
            }

            File filename = new File(cacheDir + "/upload");
            if (!filename.exists()){
                filename.mkdirs();
            }

            // The file name carries the current time in milliseconds, so successive conversions
            // write separate files.
            mResultFile =  new File(cacheDir + "/upload", "upload" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(mResultFile);
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (!resultBitmap.isRecycled()) {
                resultBitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    /**
     * Measures a bitmap by encoding it as JPEG at quality 100 in memory and returning the byte
     * count in mebibytes, for example 6,291,456 bytes / 1024 / 1024 = 6.0.
     */
    private double getBitmapMB(Bitmap bitmap) throws IOException {
        //將bitmap壓縮為JPEG的Byte陣列
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        byte [] bytes = out.toByteArray();
        out.close();

        return ((double) bytes.length / 1024 / 1024) ;
    }

    /*非同步工作完成後執行， 此方法可直接更改ui*/
    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);

        // Runs on the UI thread; a true result means mResultFile holds the written JPEG.
        if (ok){
            mCallback.onFileFormUriFinishLoading(this, mResultFile);
        } else {
            mCallback.onFileFormUriFailWithError(this);
        }

    }
}
