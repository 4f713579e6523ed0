/*
 * Loads the MediaStore mini thumbnail for one item of a GalleryAdapter off the UI thread, stores
 * it in that item's GalleryData.mBitmap and then asks the adapter to redraw.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.reply;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import calvivo.com.student.tabbar.home.items.homework.model.reply.GalleryData;
import calvivo.com.student.tabbar.home.items.homework.view.reply.GalleryAdapter;

public class GalleryAsyncLoadedImage extends AsyncTask<Void, Integer, Boolean> {
    private Context mContext;
    private int mPosition ;
    private GalleryAdapter mGalleryAdapter;

    public GalleryAsyncLoadedImage(Context context, GalleryAdapter adapter, int position) {
        this.mContext = context;
        this.mGalleryAdapter = adapter;
        this.mPosition = position;
    }

    /*非同步工作執行前執行， 此方法可直接更改ui*/
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    /*執行非同步工作*/
    @Override
    protected Boolean doInBackground(Void... params) {

        GalleryData data = (GalleryData) mGalleryAdapter.mData.get(mPosition);
        // mId must be a numeric MediaStore image id, since it is parsed as a long. The bitmap is
        // written straight into the shared item, where GalleryDialog may later recycle or clear
        // it.
        data.mBitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), Long.parseLong(data.mId), MediaStore.Images.Thumbnails.MINI_KIND, null);
        return true ;
    }

    /*A. 執行onProgressUpdate(Integer... values)，
    可在doInBackground工作尚未結束前，
    透過呼叫publishProgress(Integer...values)執行，
    更改ui顯示工作進度。*/
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /*非同步工作完成後執行， 此方法可直接更改ui*/
    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        // doInBackground always returns true, so this redraws unless the task was cancelled, in
        // which case AsyncTask calls onCancelled instead of onPostExecute.
        if (ok) {
            mGalleryAdapter.notifyDataSetChanged();
        }
    }

    /*非同步工作經cancel()中斷執行後執行， 此方法可直接更改ui*/
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
