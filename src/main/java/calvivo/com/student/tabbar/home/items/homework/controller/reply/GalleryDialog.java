/*
 * Shows the device's images from MediaStore, newest first, in a grid inside a full-screen dialog,
 * and keeps the user's choice as a list of file paths. onCreateDialog builds the views, the
 * adapter and the browser. onCreateView schedules a load 100 ms later, which reaches begin through
 * handleMessage; until begin finishes, the return and submit buttons do nothing. Tapping a cell
 * opens GalleryBrowserDialog over the same item and selection lists, and onGalleryBrowserOK folds
 * its result back into each item's mark. Scrolling cancels thumbnail loads outside the visible
 * cells and, past 80 cached bitmaps, recycles those off screen.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.reply;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.homework.model.reply.GalleryData;
import calvivo.com.student.tabbar.home.items.homework.view.reply.GalleryAdapter;

public class GalleryDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener , GalleryBrowserCallBack, Handler.Callback, AbsListView.OnScrollListener {
    private ImageButton mImagebuttonReturn;
    private ImageButton mImagebuttonSubmit;
    private TextView mTextViewLoading;
    /**
     * Optional: submit reports the selection only when this has been set.
     */
    private GalleryDialogCallback mCallBack ;
    private GridView mGridView;
    private GalleryAdapter mAdapter;
    /**
     * One browser instance is created per dialog and reused for every cell tap.
     */
    private GalleryBrowserDialog mBrowserDialog;
    /**
     * Paths of selected images in the order they were picked. The browser changes this same list,
     * and onGalleryBrowserOK replaces it with the list the browser returns.
     */
    private List mSelectList;
    /**
     * False until begin has filled the grid; onClick ignores the buttons while it is false.
     */
    private Boolean mInitialized = false;
    /**
     * Created with this as its callback, so every message it delivers runs handleMessage and
     * therefore begin.
     */
    private Handler mHandler = null;
    /*建立dialog*/
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.HomeSchoolDialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.homework_gallery_dialog);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity= Gravity.BOTTOM;
        wlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        wlp.height = LinearLayout.LayoutParams.MATCH_PARENT;

        window.setAttributes(wlp);

        mImagebuttonReturn  = dialog.findViewById(R.id.imagebutton_return);
        mImagebuttonSubmit  = dialog.findViewById(R.id.imagebutton_submit);

        mImagebuttonReturn.setOnClickListener(this);
        mImagebuttonSubmit.setOnClickListener(this);

        mGridView = dialog.findViewById(R.id.gridView);

        List list = new ArrayList<GalleryData>();
        mAdapter = new GalleryAdapter(this, getContext(), list);

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(this);

        mTextViewLoading = dialog.findViewById(R.id.textView_loading);

        mBrowserDialog = new GalleryBrowserDialog();
        mBrowserDialog.setCallBack(this);

        mSelectList = new ArrayList<>();

        mInitialized = false;

        mHandler = new Handler(this);

        return  dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 延遲後開始載入相簿資料
        Handler handler = new Handler();
        // mHandler exists by now because a DialogFragment builds its dialog before creating its
        // view. The message carries no data, since any message triggers begin.
        handler.postDelayed(new Runnable() {
            public void run() {
                Message message = new Message();
                mHandler.sendMessage(message);
            }
        }, 100);


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void dismiss() {
        // Besides closing the dialog, this cancels every running thumbnail task and recycles every
        // cached bitmap, so the items' bitmaps must not be drawn after this point.
        super.dismiss();
        if (mAdapter != null) {
            for (int index = 0; index < mAdapter.mData.size(); index++) {
                GalleryData data = (GalleryData) mAdapter.mData.get(index);
                if (data.mAsyncLoadedImage != null) {
                    if (data.mAsyncLoadedImage.getStatus() == AsyncTask.Status.RUNNING) {
                        data.mAsyncLoadedImage.cancel(true);
                    }
                }
                if (data.mBitmap != null) {
                    data.mBitmap.recycle();
                }
            }
        }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // 得到 Fragment
        Fragment fragment = fragmentManager.findFragmentByTag("BrowserDialog");

        // 判斷 Fragment
        if (fragment != null) {
            // The browser is closed only when a fragment tagged BrowserDialog exists, which is the
            // tag used when it is shown.
            mBrowserDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if (!mInitialized) {
            return;
        }

        if (view.equals(mImagebuttonReturn)) {
            dismiss();
        } else if (view.equals(mImagebuttonSubmit)) {
            if (mCallBack != null){
                // Submit hands over the live selection list without closing this dialog.
                mCallBack.onGalleryDialogOK(this, mSelectList);
            }
        }
    }


    public void setCallBack(GalleryDialogCallback cb){
        mCallBack = cb;
    }

    /**
     * Runs the MediaStore query on the calling thread, which is the main thread when reached
     * through handleMessage. Each row becomes a GalleryData with no bitmap and no loading task.
     * The adapter's items are replaced as a whole, while mSelectList is left unchanged.
     */
    public void begin(Context context){
        List initList = new ArrayList<GalleryData>();

        List list = getMedia(context.getContentResolver());


        for (int index = 0; index < list.size(); index++) {
            Map map = (Map) list.get(index);

            String id = (String)map.get("id");
            String path = (String)map.get("path");
            String thumbnailPath = (String)map.get("thumbnailPath");

            GalleryData data = new GalleryData();
            data.mId = id;
            data.mPath = path;
            data.mThumbnailsPath = thumbnailPath;
            data.mBitmap = null;
            data.mAsyncLoadedImage = null;
            initList.add(data);
        }
        mAdapter.mData.clear();
        mAdapter.mData.addAll(initList);
        mAdapter.notifyDataSetChanged();

        mTextViewLoading.setVisibility(View.GONE);
        mInitialized = true;
    }

    /**
     * Returns one map per image row, with keys id, path and thumbnailPath, ordered by DATE_ADDED
     * descending; an empty result gives an empty list.
     */
    private List getMedia(ContentResolver contentResolver){
        List list = new ArrayList<HashMap>();

        String[] projection = new   String[]   {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATA
        };


        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        if (cursor.moveToFirst()) {
            int idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int pathCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Both path and thumbnail come from the DATA column, so thumbnailPath always holds the
            // same value as path.
            int thumb = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            do {

                String id = cursor.getString(idCol);
                String thisPath = cursor.getString(pathCol);
                String thumbnailPath = cursor.getString(thumb);

                HashMap map = new HashMap();
                map.put("id", id);
                map.put("path", thisPath);
                map.put("thumbnailPath", thumbnailPath);

                list.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }







    /**
     * Toggles the mark of the grid item at position and keeps mSelectList in step: a newly marked
     * path is appended, and unmarking removes only its first matching entry.
     */
    public void onSelect(int position) {
        GalleryData data = (GalleryData) mAdapter.mData.get(position);
        data.mIsSelected = !data.mIsSelected;

        if (data.mIsSelected == false) {
            for (int i = 0; i < mSelectList.size(); i++) {
                String find = (String)mSelectList.get(i);
                if (find.equals(data.mPath)) {
                    mSelectList.remove(i);
                    break;
                }
            }
        } else {
            mSelectList.add(data.mPath);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Locks the item list shared with the browser, which takes the same lock when toggling a
        // page.
        synchronized (mAdapter.mData) {


            // The tag lookup stops a second tap from showing the browser fragment again while one
            // is already added.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            // 得到 Fragment
            Fragment fragment = fragmentManager.findFragmentByTag("BrowserDialog");

            // 判斷 Fragment
            if (fragment == null) {
                fragmentManager = getActivity().getSupportFragmentManager();

                // The browser gets this dialog's own item and selection lists, so its toggles show
                // up here directly.
                mBrowserDialog.setList(getActivity(), mAdapter.mData, mSelectList, position);
                mBrowserDialog.show(fragmentManager, "BrowserDialog");
            }
        }
    }

    @Override
    public void onGalleryBrowserOK(GalleryBrowserDialog dialog, List picSelectList) {
        // Rebuilds every item's mark from the returned paths, checking each item against the whole
        // list. With items a, b and c and a list of [c, a], a and c are marked and b is cleared.
        synchronized (mAdapter.mData) {
            //同步處理
            mSelectList = picSelectList;
            //資料勾選同步化
            for (GalleryData data : (List<GalleryData>)mAdapter.mData) {
                data.mIsSelected = false;

                //檢查該項目是否存在
                for (String select : (List<String>)mSelectList) {
                    if (data.mPath.equals(select)) {
                        data.mIsSelected = true;
                        break;
                    }
                }
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // Any message starts the load; returning false lets Handler's own handleMessage run as
        // well, which does nothing by default.
        begin(getContext());
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int cacheItemCount = 0;
        if (mAdapter != null) {
            for (GalleryData data : (List<GalleryData>)mAdapter.mData ) {
                if (data.mBitmap != null) {
                    cacheItemCount++;
                }
            }
        }

        int keepSize = 80;

        // Above 80 cached bitmaps, those outside the visible range are recycled. With
        // firstVisibleItem 40, 12 visible cells and 300 items, cells 0 to 39 and 52 to 299 are
        // freed. Running loads outside that range are cancelled on every scroll call, whatever the
        // count.
        if ( cacheItemCount > keepSize){
            recycleBitmapCaches(0, firstVisibleItem);
            recycleBitmapCaches(firstVisibleItem + visibleItemCount, totalItemCount);
        }

        cancelBitmapLoading(0, firstVisibleItem);
        cancelBitmapLoading(firstVisibleItem + visibleItemCount, totalItemCount);
    }

    //回收不在畫面上的圖片快取
    private void recycleBitmapCaches(int start, int end){
        // Covers indices from start up to but not including end, skipping any outside the item
        // list; the task reference is cleared along with the bitmap.
        if (mAdapter != null) {
            for( int i = start ; i < end ; i++){
                if (i >= 0 && i < mAdapter.mData.size()) {
                    GalleryData data = (GalleryData) mAdapter.mData.get(i);
                    if (data.mBitmap != null) {
                        data.mBitmap.recycle();
                        data.mBitmap = null;
                        data.mAsyncLoadedImage = null;
                    }
                }
            }
        }
    }
    //取消別再讀取圖片的Bitmap讀取
    private void cancelBitmapLoading(int start , int end){
        // Cancels only loads that are still running for items without a bitmap; finished, pending
        // or never-started tasks are left alone, and only cancelled ones have their reference
        // cleared.
        if (mAdapter != null) {
            for( int i = start ; i < end ; i++){
                if (i >= 0 && i < mAdapter.mData.size()) {
                    GalleryData data = (GalleryData) mAdapter.mData.get(i);
                    if (data.mBitmap == null) {
                        if (data.mAsyncLoadedImage != null) {
                            if (data.mAsyncLoadedImage.getStatus() == AsyncTask.Status.RUNNING) {
                                data.mAsyncLoadedImage.cancel(true);
                                data.mAsyncLoadedImage = null;
                            }
                        }
                    }
                }
            }
        }
    }
}
