/*
 * Shows a paged, pull-to-refresh list of one student's remarks for a single day, downloads and
 * caches each remark's images, and shares a remark to WeChat. A pull or autoRefresh calls
 * onRefresh, which sends page 1 on the header request, and onLoadMore sends the next page on the
 * footer request. Both answers reach onStringFinishLoading, which parses them and then sets the
 * list footer's state. Each new row's images are first matched against files in a cache images
 * folder; the rest are downloaded, then saved with a small thumbnail and marked ready by
 * onBitmapFinishLoading. The adapter's data list is the shared state and the lock for image
 * bookkeeping. Image status 0 means not started, 1 downloading, 2 cached and 4 failed, and viewing
 * and sharing wait until no image of the row is at 0 or 1.
 */
package calvivo.com.student.tabbar.home.items.remark.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import code.common.controller.MyApplication;
import code.common.controller.MyFragment;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;
import code.common.view.pullableview.PullableLayout;
import code.common.view.pullableview.PullableListView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.homework.controller.content.MediaBrowserDialog;
import calvivo.com.student.tabbar.home.items.homework.model.content.MediaData;
import calvivo.com.student.tabbar.home.items.homework.view.MediaAdapter;
import calvivo.com.student.tabbar.home.items.homework.view.MediaGridView;
import calvivo.com.student.tabbar.home.items.remark.model.RemarkListData;
import code.common.model.Connection;

/**
 * Registers itself as the pull layout's listener and the share dialog's callback; every
 * MyHttpRequest it creates reports back to the callbacks below, which tell the answers apart by
 * comparing the request with the two list requests and with each image's request.
 */
public class RemarkFragment1 extends MyFragment implements PullableLayout.PullableListener,ShareDialogCallBack {
    /**
     * When true, onActivityCreated starts a refresh as soon as the views are ready, so it has to
     * be set before that call to take effect.
     */
    public boolean mIsAutoRequest = false;
    private PullableLayout mPullableLayout = null;
    private PullableListView mListView = null;
    private CustomAdapter mCustomAdapter = null;
    /**
     * The header request fetches page 1 on a refresh and the footer request fetches later pages;
     * onStringFinishLoading routes each answer by which of the two made the call.
     */
    private MyHttpRequest mHttpRequestHeader;
    private MyHttpRequest mHttpRequestFooter;
    /**
     * mCurrPage is the last page loaded and mPageCount the page count, total divided by kPAGE_SIZE
     * and rounded up; together they decide whether load-more may ask for another page.
     */
    private int mCurrPage = 1;
    private final int kPAGE_SIZE = 20;
    private int mPageCount = 0;
    /**
     * Day in yyyy-MM-dd form, sent as both startTime and endTime so each request covers one day;
     * it stays null until today or yesterday runs.
     */
    private String mRequestDate;
    private MediaBrowserDialog mMediaBrowserDialog;
    private ShareDialog mShareDialog;
    /**
     * Row whose share button was tapped last, read when the share dialog reports a choice.
     */
    private RemarkListData mShareData;
    private ImageView mImageView_nodata;
    /**
     * Root view inflated in onCreateView and searched in onActivityCreated.
     */
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GlobalCode.print("RemarkListFragment1 onCreateView");
        mView = inflater.inflate(R.layout.fragment_remark1, container, false);
        return mView;
    }

    /**
     * The requests and dialogs are built before autoRefresh runs, because the refresh path and its
     * callbacks use them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GlobalCode.print("RemarkListFragment1 onActivityCreated");
        mPullableLayout = (PullableLayout) mView.findViewById(R.id.pullableLayout);
        mListView = (PullableListView) mView.findViewById(R.id.listView);

        mPullableLayout.initWithContext(getContext());

        mImageView_nodata = (ImageView) mView.findViewById(R.id.imageView_nodata);

        mPullableLayout.setPullableListener(this);
        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);
        mMediaBrowserDialog = new MediaBrowserDialog();
        mShareDialog = new ShareDialog();
        mShareDialog.setCallBack(this);
        if(mIsAutoRequest){
            mPullableLayout.autoRefresh();
        }
    }

    /**
     * Cancels each row's read-mark request, each image still downloading (status 1) and both list
     * requests, and also clears every row's image list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ RemarkListFragment1 onDestroy");
        // The adapter exists only after the first refresh that returned data, hence the null
        // check.
        if(mCustomAdapter != null){
            synchronized (mCustomAdapter.mData){
                for(RemarkListData data : (List<RemarkListData>)mCustomAdapter.mData){
                    if(data.httpRequest != null){
                        data.httpRequest.requestCancel();
                        data.httpRequest = null;
                    }
                    for(int i = 0; i < data.imageList.size(); ++i){
                        MediaData mediaData = (MediaData)data.imageList.get(i);
                        // Only status 1 images have a live download: status 0 never started, and
                        // statuses 2 and 4 have finished.
                        if(mediaData.mStatus == 1){
                            mediaData.mHttpRequest.requestCancel();
                        }
                    }
                    data.imageList.clear();
                }
            }
        }
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }

    public void today(){
        // The device's default time zone decides which calendar day counts as today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getDefault());
        mRequestDate = sdf.format(new Date());
    }

    public void yesterday(){
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // Calendar.add rolls over month and year, so on the first of a month this gives the last
        // day of the previous month.
        calendar.add(Calendar.DATE, -1);
        date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getDefault());
        mRequestDate = sdf.format(date);
    }

    public void autoHttpRequest(){
        // Empties the shown rows before the refresh starts, so rows for the old date are not shown
        // while the new request runs; this block locks the list view, not the data list.
        synchronized (mListView){
            if(mCustomAdapter != null){
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }
            mPullableLayout.autoRefresh();
        }
    }

    /**
     * Cancels the same requests as onDestroy but keeps each row's image list, then resets the pull
     * layout so it stops waiting for an answer.
     */
    public void stopHttpRequest(){
        if(mCustomAdapter != null){
            synchronized (mCustomAdapter.mData) {
                for (RemarkListData data : (List<RemarkListData>) mCustomAdapter.mData) {
                    if (data.httpRequest != null) {
                        data.httpRequest.requestCancel();
                        data.httpRequest = null;
                    }
                    for (int i = 0; i < data.imageList.size(); ++i) {
                        MediaData mediaData = (MediaData)data.imageList.get(i);
                        if (mediaData.mStatus == 1) {
                            mediaData.mHttpRequest.requestCancel();
                        }
                    }
                }
            }
        }
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
        mPullableLayout.reset();
    }

    @Override
    public void onRefresh() {
        // When GlobalCode.isInfoNull reports missing login data, no request is sent and the pull
        // is reset instead.
        if(!GlobalCode.isInfoNull()){
            this.httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mRequestDate);
        }else{
            mPullableLayout.reset();
        }
    }

    @Override
    public void onLoadMore() {
        if(!GlobalCode.isInfoNull()){
            // Example: total 45 gives mPageCount 3, so after page 1 the next pull asks for page 2,
            // and once page 3 is loaded the footer is marked as having no more.
            if(mCurrPage + 1 <= mPageCount){
                this.httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mRequestDate, mCurrPage + 1);
            }else{
                mPullableLayout.setPullLoadNoMore();
            }
        }else{
            mPullableLayout.reset();
        }
    }

    /**
     * Builds the query from the token, student id, the one-day range, page 1 and kPAGE_SIZE,
     * appends it to the comment list URL and sends it on the header request.
     */
    private void httpRequestRefresh(String username, String token, String studentId, String requestDate){
        List<MyHttpParameters> l = new ArrayList<>();
        l.add(new MyHttpParameters("token", token));
        l.add(new MyHttpParameters("studentId", studentId));
        l.add(new MyHttpParameters("startTime", requestDate));
        l.add(new MyHttpParameters("endTime", requestDate));
        l.add(new MyHttpParameters("page", "1"));
        l.add(new MyHttpParameters("pageSize", kPAGE_SIZE + ""));
        mHttpRequestHeader.requestString(Connection.kURL_COMMENT_LIST+MyHttpParameters.parameterstoString(l));
    }

    /**
     * Same query as the refresh but with the given page and on the footer request, so its answer
     * is appended instead of replacing the list.
     */
    private void httpRequestMore(String username, String token, String studentId, String requestDate, int page){
        List<MyHttpParameters> l = new ArrayList<>();
        l.add(new MyHttpParameters("token", token));
        l.add(new MyHttpParameters("studentId", studentId));
        l.add(new MyHttpParameters("startTime", requestDate));
        l.add(new MyHttpParameters("endTime", requestDate));
        l.add(new MyHttpParameters("page", "" + page));
        l.add(new MyHttpParameters("pageSize", kPAGE_SIZE + ""));
        mHttpRequestFooter.requestString(Connection.kURL_COMMENT_LIST+MyHttpParameters.parameterstoString(l));
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String result){
        // Any other request, such as a row's read-mark update, only has its answer printed.
        if(httpRequest.equals(mHttpRequestHeader)){
            this.parserRefresh(result);
        }else if(httpRequest.equals(mHttpRequestFooter)){
            this.parserMore(result);
        }else{
            GlobalCode.print(result);
        }
        // This runs after parsing, so mCurrPage and mPageCount already hold the new answer's
        // values when the footer state is chosen.
        if(httpRequest.equals(mHttpRequestHeader) || httpRequest.equals(mHttpRequestFooter)) {
            if(mCurrPage + 1 > mPageCount){
                mPullableLayout.setPullLoadNoMore();
            }else{
                mPullableLayout.scrollBack();
            }
        }
    }

    /**
     * A failed list request leaves the page counters as they were and settles the pull layout the
     * same way a success does; failures of other requests are ignored.
     */
    @Override
    public void onStringFailWithError(MyHttpRequest httpRequest){
        if(httpRequest.equals(mHttpRequestHeader) || httpRequest.equals(mHttpRequestFooter)) {
            if(mCurrPage + 1 > mPageCount){
                mPullableLayout.setPullLoadNoMore();
            }else{
                mPullableLayout.scrollBack();
            }
        }
    }

    private void parserRefresh(String result){
        try {
            // A null from mJsonParser.error ends parsing and leaves the list unchanged.
            JSONObject jsonObject = mJsonParser.error(result);
            if(jsonObject == null){
                return;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // An empty "data" array leaves the old adapter, its rows' images and the no-data image
            // unchanged.
            if(jsonArray.length() > 0){
                // The reply's data array holds one object that carries total and, in its own data
                // array, the rows of this page.
                JSONObject jsonResult = jsonArray.getJSONObject(0);
                List<RemarkListData> list = new ArrayList<>();
                // A refresh always restarts paging at page 1.
                mCurrPage = 1;
                // The float division keeps the remainder: total 41 gives 41 / 20 = 2.05, rounded
                // up to 3 pages, and total 0 gives 0 pages.
                mPageCount = (int)Math.ceil(jsonResult.getInt("total")*1.f/kPAGE_SIZE);
                JSONArray jsonResultArray = jsonResult.getJSONArray("data");
                for(int k = 0; k < jsonResultArray.length(); ++k){
                    JSONObject object = jsonResultArray.getJSONObject(k);
                    // Each field of a row is copied as a string into a map, with null as
                    // jsonGetString's default, and RemarkListData builds the row and its image
                    // list from that map.
                    Map<String, String> map = new HashMap<String, String>();
                    Iterator<String> iterator = object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = GlobalCode.jsonGetString(object, key, null);
                        map.put(key, value);
                    }
                    RemarkListData d = new RemarkListData(this, map);
                    list.add(d);
                }
                //遍历image
                for(RemarkListData data : list){
                    // loadCache runs first so images already on disk become status 2 and only
                    // those still at 0 are downloaded; each download is set to 1 before it starts,
                    // so no later pass starts it again.
                    loadCache(data.imageList);
                    for(int i = 0; i < data.imageList.size(); ++i){
                        MediaData mediaData = (MediaData)data.imageList.get(i);
                        if(mediaData.mStatus == 0){
                            mediaData.mStatus = 1;
                            mediaData.mHttpRequest.requestBitmap(mediaData.mDownloadUrl);
                        }
                    }
                }
                // The old rows are being dropped, so their pending read-mark and image requests
                // are cancelled and their image lists cleared before the new adapter takes over.
                if(mCustomAdapter != null){
                    synchronized (mCustomAdapter.mData) {
                        for (RemarkListData data : (List<RemarkListData>) mCustomAdapter.mData) {
                            if (data.httpRequest != null) {
                                data.httpRequest.requestCancel();
                                data.httpRequest = null;
                            }
                            for (int i = 0; i < data.imageList.size(); ++i) {
                                MediaData mediaData = (MediaData)data.imageList.get(i);
                                if (mediaData.mStatus == 1) {
                                    mediaData.mHttpRequest.requestCancel();
                                }
                            }
                            data.imageList.clear();
                        }
                    }
                }
                mCustomAdapter = new CustomAdapter(this, getContext(), list);
                mListView.setAdapter(mCustomAdapter);
                // The no-data image is shown only when the page came back with zero rows.
                if(mCustomAdapter.mData.size() > 0){
                    mImageView_nodata.setVisibility(View.INVISIBLE);
                }else{
                    mImageView_nodata.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parserMore(String result){
        try {
            JSONObject jsonObject = mJsonParser.error(result);
            if(jsonObject == null){
                return;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            if(jsonArray.length() > 0){
                JSONObject jsonResult = jsonArray.getJSONObject(0);
                List<RemarkListData> list = new ArrayList<>();
                // The page number comes from the server's currentPage instead of a local
                // increment.
                mCurrPage = jsonResult.getInt("currentPage");
                mPageCount = (int)Math.ceil(jsonResult.getInt("total")*1.f/kPAGE_SIZE);
                JSONArray jsonResultArray = jsonResult.getJSONArray("data");
                for(int k = 0; k < jsonResultArray.length(); ++k){
                    JSONObject object = jsonResultArray.getJSONObject(k);
                    Map<String, String> map = new HashMap<String, String>();
                    Iterator<String> iterator = object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = GlobalCode.jsonGetString(object, key, null);
                        map.put(key, value);
                    }
                    RemarkListData d = new RemarkListData(this, map);
                    list.add(d);
                }
                //遍历image
                for(RemarkListData data : list){
                    loadCache(data.imageList);
                    for(int i = 0; i < data.imageList.size(); ++i){
                        MediaData mediaData = (MediaData)data.imageList.get(i);
                        if(mediaData.mStatus == 0){
                            mediaData.mStatus = 1;
                            mediaData.mHttpRequest.requestBitmap(mediaData.mDownloadUrl);
                        }
                    }
                }
                // New rows are appended to the existing adapter's list, so this path relies on a
                // refresh having created the adapter first.
                mCustomAdapter.mData.addAll(list);
                mCustomAdapter.notifyDataSetChanged();
                if(mCustomAdapter.mData.size() > 0){
                    mImageView_nodata.setVisibility(View.INVISIBLE);
                }else{
                    mImageView_nodata.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Saves a downloaded image to the cache images folder, makes its thumbnail, marks it ready,
     * and then redraws the list.
     */
    @Override
    public void onBitmapFinishLoading(MyHttpRequest httpRequest, Bitmap bitmap) {
        super.onBitmapFinishLoading(httpRequest, bitmap);
        // Finds the image whose request delivered this bitmap by scanning every row under the data
        // lock; the two breaks stop at the first match.
        synchronized (mCustomAdapter.mData){
            MediaData mediaData = null;
            for(int i = 0; i < mCustomAdapter.mData.size(); ++i){
                RemarkListData data = (RemarkListData)mCustomAdapter.mData.get(i);
                for(int k = 0; k < data.imageList.size(); ++k){
                    MediaData mediaDataTmp = (MediaData)data.imageList.get(k);
                    if(httpRequest.equals(mediaDataTmp.mHttpRequest)){
                        mediaData = mediaDataTmp;
                        break;
                    }
                }
                if(mediaData != null){
                    break;
                }
            }
            if(mediaData != null){
                // The cache file name is the last '/' segment of the download URL: a URL ending in
                // a/b/photo.jpg is saved as images/photo.jpg, so two URLs that end in the same
                // segment share one file.
                String path = "";
                String[] tmp = mediaData.mDownloadUrl.split("/");
                if(tmp.length > 0){
                    path = tmp[tmp.length-1];
                    File file = null;
                    File cacheFile = null;
                    FileOutputStream out = null;
                    try {
                        // The external cache is used when external storage is mounted or not
                        // removable, and the app's internal cache otherwise; loadCache chooses its
                        // folder by the same rule, so saved files are found again.
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                                !Environment.isExternalStorageRemovable()) {
                            file = getActivity().getExternalCacheDir();
                        } else {
                            file = getActivity().getCacheDir();
                        }
                        File f = new File(file+"/images");
                        if(!f.exists()){
                            f.mkdirs();
                        }
                        cacheFile = new File(file+"/images", path);
                        out = new FileOutputStream(cacheFile);
                        // Saved as JPEG at quality 100, whatever format the source had.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // On success the image gets its thumbnail URI, its cache file and status 2;
                    // status 4 keeps it out of both browsing and sharing.
                    if(cacheFile != null){
                        mediaData.mThumbnailUri = createThumbnail(file, bitmap, path);
                        mediaData.mStatus = 2;
                        mediaData.mCacheFile = cacheFile;
                    }else{
                        mediaData.mStatus = 4;
                    }
                }else{
                    mediaData.mStatus = 4;
                }
            }
            // The bitmap is recycled here in every case, including when no image matched, after
            // its pixels have been written out; notifyDataSetChanged then redraws rows with their
            // new statuses.
            bitmap.recycle();
            mCustomAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Marks the matching image as failed (4), which also lets onImageClick and sharing go ahead,
     * since both wait only on statuses 0 and 1.
     */
    @Override
    public void onBitmapFailWithError(MyHttpRequest httpRequest) {
        super.onBitmapFailWithError(httpRequest);
        synchronized (mCustomAdapter.mData){
            MediaData mediaData = null;
            for(int i = 0; i < mCustomAdapter.mData.size(); ++i){
                RemarkListData data = (RemarkListData)mCustomAdapter.mData.get(i);
                for(int k = 0; k < data.imageList.size(); ++k){
                    MediaData mediaDataTmp = (MediaData)data.imageList.get(k);
                    if(httpRequest.equals(mediaDataTmp.mHttpRequest)){
                        mediaData = mediaDataTmp;
                        break;
                    }
                }
                if(mediaData != null){
                    break;
                }
            }
            if(mediaData != null){
                mediaData.mStatus = 4;
            }
            mCustomAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For each image of one row still at status 0, looks in the cache images folder for a file
     * named after the URL's last segment; a match becomes status 2 with its cache file and
     * thumbnail URI, so no download is started for it.
     */
    private void loadCache(List mediaList){
        //load cache
        File file = null;
        File fileImages = null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()){
            file = getActivity().getExternalCacheDir();
        }else{
            file = getActivity().getCacheDir();
        }
        // Scans the cache folder for a directory named images; when there is none, no image is
        // marked as cached.
        for(File f : file.listFiles()){
            if(f.isDirectory() && f.getName().equals("images")){
                fileImages = f;
                break;
            }
        }
        if(fileImages != null){
            for(int i = 0; i < mediaList.size(); ++i){
                MediaData mediaData = (MediaData)mediaList.get(i);
                if(mediaData.mStatus == 0){
                    String path = "";
                    String[] tmp = mediaData.mDownloadUrl.split("/");
                    if(tmp.length > 0){
                        path = tmp[tmp.length-1];
                        for(File f : fileImages.listFiles()){
                            if(path.equals(f.getName())){
                                mediaData.mThumbnailUri = getThumbnail(fileImages, f);
                                mediaData.mStatus = 2;
                                mediaData.mCacheFile = f;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a thumbnail named thumbnail_ plus the cache name into the images folder and returns
     * its file URI; the scaled copy is recycled in finally, while the source bitmap stays with the
     * caller.
     */
    private Uri createThumbnail(File file, Bitmap bitmap, String fileName){
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // scale so that the longer side becomes 50 px
        float scale = 50*1.f/(height > width ? height : width);
        Bitmap resizeBmp = null;
        File f = null;
        // Example: an 800 by 400 bitmap gives scale 50 / 800 = 0.0625, so the copy is 50 by 25.
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        FileOutputStream out = null;
        f = new File(file+"/images", "thumbnail_"+fileName);
        try {
            out = new FileOutputStream(f);
            resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(resizeBmp != null){
                resizeBmp.recycle();
            }
        }
        return Uri.fromFile(f);
    }

    /**
     * Returns the URI of thumbnail_ plus the image's name inside folder file, creating that
     * thumbnail from the cached image when it is absent; if the image cannot be decoded, the full
     * image's URI is returned instead.
     */
    private Uri getThumbnail(File file, File f){
        //load cache
        String fileName = "thumbnail_"+f.getName();
        File sdFile = null;
        for(File f1 : file.listFiles()){
            if(fileName.equals(f1.getName())){
                sdFile = f1;
                break;
            }
        }
        if(sdFile == null){
            //创建缩略图
            Bitmap bitmap = createThumbnailBitmap(f);
            if(bitmap == null){
                return Uri.fromFile(f);
            }
            //将图片存入sd
            sdFile = new File(file, fileName);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(sdFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(bitmap != null){
                    bitmap.recycle();
                }
            }
        }
        return Uri.fromFile(sdFile);
    }

    /**
     * Decodes in two passes: the first reads only the size, and the second decodes with a
     * subsample factor of the smaller of width / 50 and height / 50.
     */
    private Bitmap createThumbnailBitmap(File file){
        Uri selectedImage = Uri.fromFile(file);
        InputStream imageStream = null;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Each pass opens its own stream, because the bounds-only pass consumes the first one.
            imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
            BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            int width = options.outWidth;
            int height = options.outHeight;
            // Example: 1000 by 600 gives min(20, 12) = 12, which the decoder rounds down to the
            // power of two 8, giving 125 by 75; a side under 50 px gives 0, which the decoder
            // treats as 1.
            options.inSampleSize = Math.min(width / 50, height / 50);
            options.inJustDecodeBounds = false;
            imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Opens the media browser at the tapped image only when every image of the row has settled
     * (none at 0 or 1), no browser with this tag is showing, and the tapped image is cached
     * (status 2); otherwise the tap is ignored.
     */
    public void onImageClick(RemarkListData data, int position){
        synchronized (mCustomAdapter.mData){
            boolean loadFinish = true;
            for(int i = 0; i < data.imageList.size(); ++i){
                MediaData mediaData = (MediaData)data.imageList.get(i);
                if(mediaData.mStatus == 0 ||
                        mediaData.mStatus == 1){
                    loadFinish = false;
                    break;
                }
            }
            if(loadFinish == true &&
                    getActivity().getSupportFragmentManager().findFragmentByTag("MediaBrowserDialog") == null){
                MediaData mediaData = (MediaData)data.imageList.get(position);
                if(mediaData.mStatus == 2){
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    mMediaBrowserDialog.setList(getContext(), data.imageList, position);
                    mMediaBrowserDialog.show(fragmentManager, "MediaBrowserDialog");
                }
            }
        }
    }

    /**
     * mShareData is set first so the dialog's callback shares this row, and the tag lookup keeps a
     * second tap from showing the dialog twice.
     */
    public void onShareClick(RemarkListData data){
        mShareData = data;
        if(getActivity().getSupportFragmentManager().findFragmentByTag("ShareDialog") == null){
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            mShareDialog.show(fragmentManager, "ShareDialog");
        }
    }

    /**
     * A row with images shares its cached files through a send-multiple intent to the WeChat
     * timeline screen; a row without images sends its text through the WeChat open SDK to the
     * timeline scene.
     */
    @Override
    public void onShareDialogClickWinxin() {
        GlobalCode.print("onShareDialogClickWinxin");
        if(mShareData != null){
            if(mShareData.imageList.size() > 0){
                // Waits until no image is at 0 or 1; failed images (4) are then skipped, and when
                // none is cached the same alert is shown as for an unsettled row.
                boolean loadFinish = true;
                for(int i = 0; i < mShareData.imageList.size(); ++i){
                    MediaData mediaData = (MediaData)mShareData.imageList.get(i);
                    if(mediaData.mStatus == 0 ||
                            mediaData.mStatus == 1){
                        loadFinish = false;
                        break;
                    }
                }
                if(loadFinish == true){
                    ArrayList<Parcelable> imageUris = new ArrayList<Parcelable>();

                    for (int i = 0; i < mShareData.imageList.size(); i++) {
                        MediaData mediaData = (MediaData)mShareData.imageList.get(i);
                        if(mediaData.mStatus == 2 && mediaData.mCacheFile != null){
                            // Each file is exposed through the app's FileProvider authority, and
                            // the target package is granted read access to each URI so it can open
                            // the file.
                            Uri uri = FileProvider.getUriForFile(getContext(), "calvivo.com.student.fileprovider", mediaData.mCacheFile);
                            GlobalCode.print("uri:"+uri.getPath());
                            imageUris.add(uri);
                            getContext().grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    if(imageUris.size() == 0){
                        GlobalCode.alert(getActivity(), "提示","没有可分享的图片");
                    } else {
                        // fixShareFileOnN runs before the intent is started.
                        fixShareFileOnN();
                        // Label by type: 1 to 4 each have their own text, and 0 or any other value
                        // falls through to the last one.
                        String desp = "";
                        if (mShareData.type == 1) {
                            desp = "学员风采";
                        } else if (mShareData.type == 2) {
                            desp = "获奖记录";
                        } else if (mShareData.type == 3) {
                            desp = "作品展示";
                        } else if (mShareData.type == 4) {
                            desp = "学期总结";
                        } else {
                            desp = "课堂点评";
                        }
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The intent names the target activity explicitly, so no chooser appears,
                        // and startActivity throws ActivityNotFoundException when no such activity
                        // exists.
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                        intent.setComponent(comp);
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("image/*");
                        // The label travels in an extra named Kdescription, next to the image URIs
                        // in EXTRA_STREAM.
                        intent.putExtra("Kdescription", desp);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        startActivity(intent);
                    }
                }else{
                    GlobalCode.alert(getActivity(), "提示","没有可分享的图片");
                }
            }else{
                WXTextObject textObject = new WXTextObject();
                textObject.text=mShareData.content;

                WXMediaMessage mediaMessage=new WXMediaMessage();
                mediaMessage.mediaObject=textObject;

                if (mShareData.type == 1) {
                    mediaMessage.description="学员风采";
                } else if (mShareData.type == 2) {
                    mediaMessage.description="获奖记录";
                } else if (mShareData.type == 3) {
                    mediaMessage.description="作品展示";
                } else if (mShareData.type == 4) {
                    mediaMessage.description="学期总结";
                } else {
                    mediaMessage.description="课堂点评";
                }

                // The transaction is "text" followed by the current time in milliseconds, and the
                // request goes out through the IWXAPI instance held on MyApplication.
                SendMessageToWX.Req req=new SendMessageToWX.Req();
                req.transaction= buildTransaction("text");
                req.message=mediaMessage;
                req.scene=SendMessageToWX.Req.WXSceneTimeline;
                ((MyApplication)getActivity().getApplication()).mIWXAPI.sendReq(req);
            }
        }
    }

    /**
     * Adapter over the fragment's rows; mData is public because the fragment appends to it,
     * iterates it and uses it as the lock for image bookkeeping.
     */
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private Context mContext;
        public List mData = null;
        private MyFragment mMyFragment;

        public CustomAdapter(MyFragment context, Context c, List data){
            mMyFragment = context;
            mContext = c;
            mData = data;
            mInflater = LayoutInflater.from(c);
        }

        /**
         * All rows are disabled, so list item clicks are never delivered; only the share button
         * and the image grid inside a row respond.
         */
        @Override
        public boolean areAllItemsEnabled(){
            return false;
        }

        @Override
        public boolean isEnabled(int position){
            return false;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int index) {
            return mData.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // convertView is reused when one is given, so every view and listener below is set
            // again on each call, so that a recycled row does not show the previous row's state.
            View v = null;
            if(convertView==null){
                v = mInflater.inflate(R.layout.listview_remark_row, parent, false);
            }else{
                v = convertView;
            }

            final RemarkListData data = (RemarkListData)getItem(i);

            TextView textView_name = v.findViewById(R.id.textView_name);
            TextView textView_teacher = v.findViewById(R.id.textView_teacher);
            TextView textView_date = v.findViewById(R.id.textView_date);
            TextView textView_text = v.findViewById(R.id.textView_text);
            TextView textView_news = v.findViewById(R.id.textView_news);
            TextView textView_type = v.findViewById(R.id.textView_type);
            // The share listener captures this row's data and replaces any listener left on a
            // recycled view.
            v.findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
            v.findViewById(R.id.btn_share).setOnClickListener(view -> onShareClick(data));

            // A null className falls back to the subject name followed by the subject level name.
            if(data.className == null){
                textView_name.setText(data.subjectName+data.subjectLevelName);
            }else{
                textView_name.setText(data.className);
            }
            textView_teacher.setText(data.teacherName);
            // createTime is reformatted to minutes after a fixed prefix; getFormatDate handles
            // null and unparsable values.
            textView_date.setText("发布于" + getFormatDate(data.createTime, "yyyy-MM-dd HH:mm"));
            textView_text.setText(data.content);

            LinearLayout linearLayout_images = (LinearLayout)v.findViewById(R.id.linearLayout_images);
            MediaGridView gridView = (MediaGridView)v.findViewById(R.id.gridView);
            // A new MediaAdapter is set on every bind, so image status changes show after
            // notifyDataSetChanged, and taps reach onImageClick with the tapped position.
            if(data.imageList.size() > 0){
                linearLayout_images.setVisibility(View.VISIBLE);
                gridView.setAdapter(new MediaAdapter(mContext, data.imageList));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ((RemarkFragment1)mMyFragment).onImageClick(data, position);
                    }
                });
            }else{
                linearLayout_images.setVisibility(View.GONE);
            }
            LinearLayout linearLayout_star = (LinearLayout)v.findViewById(R.id.linearLayout_star);
            // Flowers are shown only for type 0. For a score of n, the first n images are set to the
            // coloured flower and the rest to gray. A score outside 0 to 5 changes none of them.
            if(data.type == 0){
                linearLayout_star.setVisibility(View.VISIBLE);
                ImageView imageView1 = (ImageView)v.findViewById(R.id.imageView1);
                ImageView imageView2 = (ImageView)v.findViewById(R.id.imageView2);
                ImageView imageView3 = (ImageView)v.findViewById(R.id.imageView3);
                ImageView imageView4 = (ImageView)v.findViewById(R.id.imageView4);
                ImageView imageView5 = (ImageView)v.findViewById(R.id.imageView5);
                switch (data.score){
                    case 0:
                        imageView1.setImageResource(R.mipmap.gray_flower);
                        imageView2.setImageResource(R.mipmap.gray_flower);
                        imageView3.setImageResource(R.mipmap.gray_flower);
                        imageView4.setImageResource(R.mipmap.gray_flower);
                        imageView5.setImageResource(R.mipmap.gray_flower);
                        break;
                    case 1:
                        imageView1.setImageResource(R.mipmap.flower);
                        imageView2.setImageResource(R.mipmap.gray_flower);
                        imageView3.setImageResource(R.mipmap.gray_flower);
                        imageView4.setImageResource(R.mipmap.gray_flower);
                        imageView5.setImageResource(R.mipmap.gray_flower);
                        break;
                    case 2:
                        imageView1.setImageResource(R.mipmap.flower);
                        imageView2.setImageResource(R.mipmap.flower);
                        imageView3.setImageResource(R.mipmap.gray_flower);
                        imageView4.setImageResource(R.mipmap.gray_flower);
                        imageView5.setImageResource(R.mipmap.gray_flower);
                        break;
                    case 3:
                        imageView1.setImageResource(R.mipmap.flower);
                        imageView2.setImageResource(R.mipmap.flower);
                        imageView3.setImageResource(R.mipmap.flower);
                        imageView4.setImageResource(R.mipmap.gray_flower);
                        imageView5.setImageResource(R.mipmap.gray_flower);
                        break;
                    case 4:
                        imageView1.setImageResource(R.mipmap.flower);
                        imageView2.setImageResource(R.mipmap.flower);
                        imageView3.setImageResource(R.mipmap.flower);
                        imageView4.setImageResource(R.mipmap.flower);
                        imageView5.setImageResource(R.mipmap.gray_flower);
                        break;
                    case 5:
                        imageView1.setImageResource(R.mipmap.flower);
                        imageView2.setImageResource(R.mipmap.flower);
                        imageView3.setImageResource(R.mipmap.flower);
                        imageView4.setImageResource(R.mipmap.flower);
                        imageView5.setImageResource(R.mipmap.flower);
                        break;
                }
            }else{
                linearLayout_star.setVisibility(View.GONE);
            }

            if (data.type == 1) {
                textView_type.setText("学员风采");
            } else if (data.type == 2) {
                textView_type.setText("获奖记录");
            } else if (data.type == 3) {
                textView_type.setText("作品展示");
            } else if (data.type == 4) {
                textView_type.setText("学期总结");
            } else {
                textView_type.setText("课堂点评");
            }
            // Unread rows show the news marker and send the update request once: the request is
            // kept on the row, and while it is non-null, binding the row again sends nothing; its
            // answer is only printed by onStringFinishLoading.
            if(data.isRead == 0){
                textView_news.setVisibility(View.VISIBLE);
                if(data.httpRequest == null){
                    data.httpRequest = new MyHttpRequest(RemarkFragment1.this);
                    List<MyHttpParameters> l = new ArrayList<>();
                    l.add(new MyHttpParameters("token", GlobalCode.token));
                    l.add(new MyHttpParameters("studentId", GlobalCode.studentID));
                    l.add(new MyHttpParameters("id", data.studentCommentId + ""));
                    data.httpRequest.requestString(Connection.kURL_COMMENT_UPDATE+ MyHttpParameters.parameterstoString(l));
                }
            }else{
                textView_news.setVisibility(View.INVISIBLE);
            }
            return v;
        }

        /**
         * Parses str as yyyy-MM-dd HH:mm:ss and reformats it with format: null gives an empty
         * string, an unparsable value comes back unchanged, and under yyyy-MM-dd HH:mm a parsed
         * time loses its seconds.
         */
        private String getFormatDate(String str, String format){
            Date str_date = null;
            if(str == null){
                return "";
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                str_date = formatter.parse(str);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(str_date == null){
                return str;
            }
            formatter = new SimpleDateFormat(format);
            return formatter.format(str_date);
        }
    }

    /**
     * Returns type followed by the current milliseconds, or just the milliseconds when type is
     * null.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * On API 24 and later, replaces the process's VM policy with one built with no checks set; on
     * older versions it does nothing.
     */
    private static void fixShareFileOnN() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder localBuilder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(localBuilder.build());
        }
    }
}
