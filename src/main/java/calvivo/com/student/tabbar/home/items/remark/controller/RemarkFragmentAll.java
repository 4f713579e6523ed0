/*
 * Shows a paged, pull-to-refresh list of comment entries for the current student, optionally
 * filtered by subject level or by class, and manages the images attached to each entry. Pulling
 * down calls onRefresh, which asks for page 1 through mHttpRequestHeader. Pulling up calls
 * onLoadMore, which asks for the next page through mHttpRequestFooter. Both replies arrive in
 * onStringFinishLoading, which parses them into RemarkListData rows held in CustomAdapter.mData.
 * For each row's images, parsing first checks a disk cache through loadCache and requests a bitmap
 * only for images still at status 0; onBitmapFinishLoading saves the bitmap and a thumbnail and
 * updates the status that the grid and onImageClick read. CustomAdapter.mData is the state that
 * callbacks, clicks and cancellation share and lock on, and onViewCreated must run first because
 * it creates the views and request objects the other methods use directly.
 */
package calvivo.com.student.tabbar.home.items.remark.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import code.common.controller.MyFragment;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;
import code.common.view.pullableview.PullableLayout;
import code.common.view.pullableview.PullableListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * Serves as the pull listener for its own layout and, through every MyHttpRequest created with
 * this fragment, as the receiver of each string and bitmap reply it triggers.
 */
public class RemarkFragmentAll extends MyFragment implements PullableLayout.PullableListener {
    /**
     * Root view inflated in onCreateView; onViewCreated resolves child views through it rather
     * than through the view it is passed.
     */
    private View mView;
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    private ImageView mImageView_nodata;
    private CustomAdapter mCustomAdapter;
    /**
     * Two separate request objects let onStringFinishLoading tell a refresh reply from a load-more
     * reply by identity; any other request reaching this fragment is a per-row mark-read request
     * created in getView.
     */
    private MyHttpRequest mHttpRequestHeader, mHttpRequestFooter;
    /**
     * mCurrPage is the last page loaded and mPageCount the number of pages derived from the
     * server's total; load-more stops once mCurrPage + 1 exceeds mPageCount. Because mPageCount
     * starts at 0, that test holds until a refresh reply has been parsed.
     */
    private int mCurrPage = 1, mPageCount = 0;
    /**
     * Sent as pageSize and also used to turn the server's total into a page count.
     */
    private final static int kPAGE_SIZE = 20;

    /**
     * A single dialog instance serves every image tap; onImageClick checks the fragment manager
     * tag so it is not shown twice at once.
     */
    private MediaBrowserDialog mMediaBrowserDialog;
    /**
     * Set from outside before a refresh: null requests all entries, 1 adds the subjectLevelId
     * filter from mReceiveSubjectLevelId, 0 adds the classId filter from mReceiveClassId. Any
     * other value makes both request methods send nothing.
     */
    public Integer mRecevieClassType = null;
    public Integer mReceiveSubjectLevelId = null;
    public Integer mReceiveClassId = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GlobalCode.print("RemarkFragmentAll onCreateView");
        mView = inflater.inflate(R.layout.activity_remark_list, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GlobalCode.print("RemarkFragmentAll onViewCreated");
        mPullableLayout = mView.findViewById(R.id.pullableLayout);
        mListView = mView.findViewById(R.id.listView);
        mPullableLayout.initWithContext(getContext()); // 初始化
        mImageView_nodata = mView.findViewById(R.id.imageView_nodata);
        mPullableLayout.setPullableListener(this); // 设置刷新事件

        // Both request objects report back to this fragment. They must exist before onRefresh,
        // onLoadMore, stopHttpRequest or onDestroy run, since those methods use them directly.
        mMediaBrowserDialog = new MediaBrowserDialog();

        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ RemarkFragmentAll onDestroy");

        if(mCustomAdapter != null) {
            // Locks the same list that the bitmap callbacks and onImageClick lock on, so rows
            // cannot change while they are being walked.
            synchronized (mCustomAdapter.mData) {
                for (RemarkListData remarkListData : mCustomAdapter.mData) {
                    if (remarkListData.httpRequest != null) {
                        remarkListData.httpRequest.requestCancel();
                        remarkListData.httpRequest = null;
                    }

                    for (int i = 0; i < remarkListData.imageList.size(); ++i) {
                        MediaData mediaData = remarkListData.imageList.get(i);
                        if (mediaData.mStatus == 1) {
                            mediaData.mHttpRequest.requestCancel();
                        }
                    }
                    remarkListData.imageList.clear();
                }
            }
        }

        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }

    /**
     * Empties the visible list at once and starts a programmatic refresh, which reaches onRefresh
     * through the pull layout's listener.
     */
    public void autoHttpRequest() {
        synchronized (mListView) {
            if (mCustomAdapter != null) {
                mCustomAdapter.mData.clear();
                mCustomAdapter.notifyDataSetChanged();
            }

            mPullableLayout.autoRefresh();
        }
    }

    /**
     * Performs the same cancellation as onDestroy, but the rows and their image lists stay in
     * place and the pull layout is reset, so the list remains visible. Clearing each row's
     * httpRequest means the next bind of a row that is still unread sends its mark-read request
     * again.
     */
    public void stopHttpRequest() {
        if(mCustomAdapter != null) {
            synchronized (mCustomAdapter.mData) {
                for (RemarkListData remarkListData : mCustomAdapter.mData) {
                    if (remarkListData.httpRequest != null) {
                        remarkListData.httpRequest.requestCancel();
                        remarkListData.httpRequest = null;
                    }

                    for (int i = 0; i < remarkListData.imageList.size(); ++i) {
                        MediaData mediaData = remarkListData.imageList.get(i);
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
        if(!GlobalCode.isInfoNull()) {
            httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        } else {
            mPullableLayout.reset();
        }
    }

    @Override
    public void onLoadMore() {
        if(!GlobalCode.isInfoNull()) {
            if(mCurrPage+1 > mPageCount) {
                mPullableLayout.setPullLoadNoMore();
            }
            else {
                httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mCurrPage+1);
            }
        } else {
            mPullableLayout.reset();
        }
    }

    /**
     * Always asks for page 1 through mHttpRequestHeader, so the reply goes to parserRefresh; the
     * three branches differ only in the extra filter parameter.
     */
    private void httpRequestRefresh(String username, String token, String studentId) {
        if (mRecevieClassType == null) {
            List<MyHttpParameters> paras = new ArrayList<MyHttpParameters>();
            paras.add(new MyHttpParameters("token", token));
            paras.add(new MyHttpParameters("studentId", studentId));
            paras.add(new MyHttpParameters("page", "1"));
            paras.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
            // parameterstoString appends the parameters to the list URL in the order they were
            // added.
            mHttpRequestHeader.requestString(Connection.kURL_COMMENT_LIST + MyHttpParameters.parameterstoString(paras));
        }
        else if (mRecevieClassType == 1) {     // 按科目
            List<MyHttpParameters> paras = new ArrayList<MyHttpParameters>();
            paras.add(new MyHttpParameters("token", token));
            paras.add(new MyHttpParameters("studentId", studentId));
            paras.add(new MyHttpParameters("subjectLevelId", ""+mReceiveSubjectLevelId));        //subjectLevelId是科目
            paras.add(new MyHttpParameters("page", "1"));
            paras.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
            mHttpRequestHeader.requestString(Connection.kURL_COMMENT_LIST + MyHttpParameters.parameterstoString(paras));
        }
        else if (mRecevieClassType == 0) {     // 按班级
            List<MyHttpParameters> paras = new ArrayList<MyHttpParameters>();
            paras.add(new MyHttpParameters("token", token));
            paras.add(new MyHttpParameters("studentId", studentId));
            paras.add(new MyHttpParameters("classId", ""+mReceiveClassId));                //classId是班级
            paras.add(new MyHttpParameters("page", "1"));
            paras.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
            mHttpRequestHeader.requestString(Connection.kURL_COMMENT_LIST + MyHttpParameters.parameterstoString(paras));
        }
    }

    /**
     * Builds the same requests as httpRequestRefresh but with the given page number, and sends
     * them through mHttpRequestFooter so the reply is routed to parserMore.
     */
    private void httpRequestMore(String username, String token, String studentId, int page) {
        if (mRecevieClassType == null) {
            List<MyHttpParameters> paras = new ArrayList<MyHttpParameters>();
            paras.add(new MyHttpParameters("token", token));
            paras.add(new MyHttpParameters("studentId", studentId));
            paras.add(new MyHttpParameters("page", ""+page));
            paras.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
            mHttpRequestFooter.requestString(Connection.kURL_COMMENT_LIST + MyHttpParameters.parameterstoString(paras));
        }
        else if (mRecevieClassType == 1) {     // 按科目
            List<MyHttpParameters> paras = new ArrayList<MyHttpParameters>();
            paras.add(new MyHttpParameters("token", token));
            paras.add(new MyHttpParameters("studentId", studentId));
            paras.add(new MyHttpParameters("subjectLevelId", ""+mReceiveSubjectLevelId));        //subjectLevelId是科目
            paras.add(new MyHttpParameters("page", ""+page));
            paras.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
            mHttpRequestFooter.requestString(Connection.kURL_COMMENT_LIST + MyHttpParameters.parameterstoString(paras));
        }
        else if (mRecevieClassType == 0) {     // 按班级
            List<MyHttpParameters> paras = new ArrayList<MyHttpParameters>();
            paras.add(new MyHttpParameters("token", token));
            paras.add(new MyHttpParameters("studentId", studentId));
            paras.add(new MyHttpParameters("classId", ""+mReceiveClassId));                //classId是班级
            paras.add(new MyHttpParameters("page", ""+page));
            paras.add(new MyHttpParameters("pageSize", ""+kPAGE_SIZE));
            mHttpRequestFooter.requestString(Connection.kURL_COMMENT_LIST + MyHttpParameters.parameterstoString(paras));
        }
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String string) {
        if(request.equals(mHttpRequestHeader)) {         // 下拉刷新

            parserRefresh(string);
        }
        else if(request.equals(mHttpRequestFooter)) {     // 加载更多

            parserMore(string);
        }
        else {                                  // 设置"已读"

            parserRead(string);
        }

        // Runs even when a parser returned early, in which case the counters from the last
        // successful parse decide the footer state.
        if(request.equals(mHttpRequestHeader) || request.equals(mHttpRequestFooter)) {
            if(mCurrPage+1 > mPageCount) {
                mPullableLayout.setPullLoadNoMore();
            }
            else {
                mPullableLayout.scrollBack();
            }
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        if(request.equals(mHttpRequestHeader) || request.equals(mHttpRequestFooter)) {
            if(mCurrPage+1 > mPageCount) {
                mPullableLayout.setPullLoadNoMore();
            }
            else {
                mPullableLayout.scrollBack();
            }
        }
    }

    /**
     * Replaces the whole list with page 1. The reply is read as a data array whose first element
     * carries total and an inner data array of entries; each entry becomes a RemarkListData row in
     * a new adapter.
     */
    private void parserRefresh(String json) {
        try {
            // A null result ends parsing with the old counters and the old list still in place.
            JSONObject jsonObjectAll = mJsonParser.error(json);
            if(jsonObjectAll == null)
                return;

            JSONArray dataJsonArray = jsonObjectAll.getJSONArray("data");
            // An empty outer array returns before the counters, the adapter or the no-data image
            // change.
            if(dataJsonArray.length() <= 0)
                return;
            JSONObject dataJsonObject = dataJsonArray.getJSONObject(0);

            List<RemarkListData> mList = new ArrayList<>();

            mCurrPage = 1;
            // The page count rounds up: a total of 45 gives 45 / 20 = 2.25, so 3 pages; a total of
            // 0 gives 0, so load-more is refused at once.
            mPageCount = (int) Math.ceil(dataJsonObject.getInt("total")*1.0f/kPAGE_SIZE);
            JSONArray jsonArray = dataJsonObject.getJSONArray("data");
            for(int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Every field of an entry is copied as a string, or as null when jsonGetString
                // falls back to its default; RemarkListData builds its fields and its imageList
                // from this map.
                Map<String, String> map = new HashMap<String, String>();
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = GlobalCode.jsonGetString(jsonObject, key, null);
                    map.put(key, value);
                }

                RemarkListData data = new RemarkListData(RemarkFragmentAll.this, map);
                mList.add(data);
            }


            // 关键
            for(RemarkListData remarkListData : mList) {
                // Cached files are matched first, so only images still at status 0 go to the
                // network. Each of those moves to 1 before its request starts, which marks it as
                // in flight for the cancel loops and for onImageClick.
                loadCache(remarkListData.imageList);
                for (int i = 0; i < remarkListData.imageList.size(); ++i) {
                    MediaData mediaData = remarkListData.imageList.get(i);
                    if (mediaData.mStatus == 0) {     // 需要下载图片
                        mediaData.mStatus = 1;
                        mediaData.mHttpRequest.requestBitmap(mediaData.mDownloadUrl);
                    }
                }
            }

            if(mCustomAdapter != null) {    // 刷新之前清空“bitmap”和“httpRequest”

                // The old rows' requests are stopped and their image lists cleared before the
                // adapter is swapped, so downloads for rows no longer shown stop.
                synchronized (mCustomAdapter.mData) {
                    for (RemarkListData remarkListData : mCustomAdapter.mData) {
                        // stop
                        if (remarkListData.httpRequest != null) {
                            remarkListData.httpRequest.requestCancel();
                            remarkListData.httpRequest = null;
                        }

                        for (int i = 0; i < remarkListData.imageList.size(); ++i) {
                            MediaData mediaData = remarkListData.imageList.get(i);
                            if (mediaData.mStatus == 1) {
                                mediaData.mHttpRequest.requestCancel();
                            }
                        }

                        remarkListData.imageList.clear();
                    }
                }
            }

            // From this point mCustomAdapter.mData is the new list, and every later lock, append
            // and lookup uses it.
            mCustomAdapter = new CustomAdapter(RemarkFragmentAll.this,
                    getContext(),
                    mList);
            mListView.setAdapter(mCustomAdapter);

            // The no-data image appears only when a parsed refresh yields no rows; a reply that
            // returned early leaves it as it was.
            if(mCustomAdapter.mData.size() > 0) {
                mImageView_nodata.setVisibility(View.INVISIBLE);
            }
            else {
                mImageView_nodata.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Appends the next page to the existing rows. It relies on a refresh having created
     * mCustomAdapter already, which onLoadMore's page test ensures, because mPageCount stays 0
     * until a refresh has been parsed.
     */
    private void parserMore(String json) {
        try {
            JSONObject jsonObjectAll = mJsonParser.error(json);
            if(jsonObjectAll == null)
                return;

            JSONArray dataJsonArray = jsonObjectAll.getJSONArray("data");
            if(dataJsonArray.length() <= 0)
                return;
            JSONObject dataJsonObject = dataJsonArray.getJSONObject(0);

            List<RemarkListData> mList = new ArrayList<>();

            // The page number here comes from the server's currentPage rather than the page that
            // was requested, so the next load-more continues from what the server reports.
            mCurrPage = dataJsonObject.getInt("currentPage");
            mPageCount = (int) Math.ceil(dataJsonObject.getInt("total")*1.0/kPAGE_SIZE);
            JSONArray jsonArray = dataJsonObject.getJSONArray("data");
            for(int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Map<String, String> map = new HashMap<String, String>();
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = GlobalCode.jsonGetString(jsonObject, key, null);
                    map.put(key, value);
                }

                RemarkListData data = new RemarkListData(RemarkFragmentAll.this, map);
                mList.add(data);
            }


            // 关键
            for(RemarkListData remarkListData : mList) {
                loadCache(remarkListData.imageList);
                for (int i = 0; i < remarkListData.imageList.size(); ++i) {
                    MediaData mediaData = remarkListData.imageList.get(i);
                    if (mediaData.mStatus == 0) {     // 需要下载图片
                        mediaData.mStatus = 1;
                        mediaData.mHttpRequest.requestBitmap(mediaData.mDownloadUrl);
                    }
                }
            }

            // Appending instead of replacing keeps the earlier rows and their image states; this
            // is the same list object the other methods lock on.
            mCustomAdapter.mData.addAll(mList);
            mCustomAdapter.notifyDataSetChanged();

            if(mCustomAdapter.mData.size() > 0) {
                mImageView_nodata.setVisibility(View.INVISIBLE);
            }
            else {
                mImageView_nodata.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Only checks that the reply parses and has an integer error field. The result changes no row,
     * so a row's isRead value stays as loaded until the next refresh.
     */
    private void parserRead(String json) {
        try {
            JSONObject jsonObjectAll = new JSONObject(json);
            jsonObjectAll.getInt("error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBitmapFinishLoading(MyHttpRequest request, Bitmap bitmap) {
        super.onBitmapFinishLoading(request, bitmap);
        synchronized (mCustomAdapter.mData) {
            MediaData mediaData = null;
            for (int i = 0; i < mCustomAdapter.mData.size(); ++i) {
                RemarkListData remarkListData = mCustomAdapter.mData.get(i);
                for (int j = 0; j < remarkListData.imageList.size(); ++j) {
                    MediaData childMediaData = remarkListData.imageList.get(j);
                    if (request.equals(childMediaData.mHttpRequest)) {
                        mediaData = childMediaData;
                        break;
                    }
                }

                if (mediaData != null)
                    break;
            }

            if(mediaData != null) {
                FileOutputStream out = null;
                File cacheFile = null;
                File path = null;

                // The cache file takes the last segment of the download URL as its name: for
                // x/y/photo.jpg it is images/photo.jpg, and its thumbnail is
                // images/thumbnail_photo.jpg.
                String[] strings = mediaData.mDownloadUrl.split("/");
                if(strings.length > 0) {
                    try {
                        // The external cache is used when storage is mounted or not removable,
                        // otherwise the internal cache. loadCache applies the same rule, so files
                        // saved here are found on the next refresh.
                        path = "mounted".equals(Environment.getExternalStorageState()) ||
                                !Environment.isExternalStorageRemovable() ? getActivity()
                                .getExternalCacheDir() : getActivity().getCacheDir();
                        File directory = new File(path + "/images");
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }
                        cacheFile = new File(path + "/images", strings[strings.length-1]);
                        out = new FileOutputStream(cacheFile);
                        // Written as JPEG at quality 100, whatever the original format, under the
                        // original file name.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if(cacheFile != null) {         // 修改状态
                        // The thumbnail must be made here, before bitmap.recycle() further down
                        // frees the pixels it scales from. Setting status 2 with the cache file
                        // makes the image openable in onImageClick.
                        Uri mThumbnailUri = createThumbnail(path, bitmap, strings[strings.length-1]);
                        mediaData.mThumbnailUri = mThumbnailUri;
                        mediaData.mStatus = 2;
                        mediaData.mCacheFile = cacheFile;
                    }
                    else {
                        mediaData.mStatus = 4;
                    }
                }
                else {
                    mediaData.mStatus = 4;
                }
            }

            // The full bitmap is not kept in memory; rows keep only the thumbnail URI and the
            // cache file.
            bitmap.recycle();
            mCustomAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBitmapFailWithError(MyHttpRequest request) {
        super.onBitmapFailWithError(request);
        synchronized (mCustomAdapter.mData) {
            MediaData mediaData = null;
            for (int i = 0; i < mCustomAdapter.mData.size(); ++i) {
                RemarkListData remarkListData = mCustomAdapter.mData.get(i);
                for (int j = 0; j < remarkListData.imageList.size(); ++j) {
                    MediaData childMediaData = remarkListData.imageList.get(j);
                    if (request.equals(childMediaData.mHttpRequest)) {
                        mediaData = childMediaData;
                        break;
                    }
                }

                if (mediaData != null)
                    break;
            }

            if(mediaData != null) {
                mediaData.mStatus = 4;
            }

            mCustomAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches images at status 0 against files already in the images cache directory, comparing
     * each file name with the last segment of the URL. A match gets status 2, its cache file and a
     * thumbnail URI, so the caller skips its download. Without an images directory nothing changes
     * and every image is downloaded.
     */
    private void loadCache(List<MediaData> mediaDataList) {
        String path = "mounted".equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable() ? getActivity()
                .getExternalCacheDir().getPath() : getActivity().getCacheDir()
                .getPath();
        File file = new File(path);
        File images = null;
        File[] files = file.listFiles();
        for(File childFile : files) {
            if(childFile.isDirectory() && childFile.getName().equals("images")) {
                images = childFile;
                break;
            }
        }

        if(images != null) {
            for (int i = 0; i < mediaDataList.size(); ++i) {
                MediaData mediaData = mediaDataList.get(i);
                if (mediaData.mStatus == 0) {
                    String[] strings = mediaData.mDownloadUrl.split("/");
                    if(strings.length > 0) {
                        // Lists the directory again for each image, so the cost grows with the
                        // number of images times the number of cached files.
                        for (File imageFile : images.listFiles()) {
                            if (strings[strings.length-1].equals(imageFile.getName())) {       // 如果sd上存在图片
                                Uri thumbnailUri = getThumbnail(images, imageFile);
                                mediaData.mThumbnailUri = thumbnailUri;
                                mediaData.mStatus = 2;
                                mediaData.mCacheFile = imageFile;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a scaled copy of the downloaded bitmap as thumbnail_ plus the name, next to the full
     * image, and returns its file URI. The caller keeps ownership of bitmapTotal and recycles it
     * afterwards.
     */
    private Uri createThumbnail(File path, Bitmap bitmapTotal, String name) {
        File file = new File(path + "/images", "thumbnail_" + name);

        int width = bitmapTotal.getWidth();
        int height = bitmapTotal.getHeight();
        double widthScale = 50.0/width;
        double heightScale = 50.0/height;
        float scale = 1.0f;
        // widthScale is larger when the image is taller than wide; picking the smaller ratio fits
        // the longer side to 50. Example: 200x400 gives 0.25 against 0.125, so scale 0.125 and a
        // 25x50 result; 400x200 gives 50x25.
        if(widthScale > heightScale) {
            scale = (float) (50.0/height);
        }
        else {
            scale = (float) (50.0/width);
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Passing true for filter smooths the downscale; the source bitmap is left untouched.
        Bitmap newBitmap = Bitmap.createBitmap(bitmapTotal, 0, 0, bitmapTotal.getWidth(), bitmapTotal.getHeight(), matrix, true);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only the scaled copy is recycled here, whether or not writing succeeded.
            if(newBitmap != null) {
                newBitmap.recycle();
                newBitmap = null;
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Reuses an existing thumbnail_ file next to the cached image; otherwise decodes a subsampled
     * copy and writes it. When decoding yields null, the expected thumbnail URI is returned
     * without a file being written.
     */
    private Uri getThumbnail(File path, File imageFile) {
        final String thumbnailName = "thumbnail_" + imageFile.getName();

        File file = null;
        for (File eachFile : path.listFiles()) {
            if (thumbnailName.equals(eachFile.getName())) {
                file = eachFile;
                break;
            }
        }

        if(file == null) {
            Bitmap bitmapTotal = createThumbnailBitmap(imageFile);
            file = new File(path, thumbnailName);
            if (bitmapTotal == null) {
                return Uri.fromFile(file);
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmapTotal.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bitmapTotal != null) {
                    bitmapTotal.recycle();
                    bitmapTotal = null;
                }
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes pixels at a
     * reduced sample size. Any failure to open or close the stream returns null.
     */
    private Bitmap createThumbnailBitmap(File imageFile) {
        Bitmap bitmap = null;
        Uri originalUri = Uri.fromFile(imageFile);
        try {         // 只读取高宽
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream inputStream = getActivity().getContentResolver().openInputStream(originalUri);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            int w = options.outWidth;
            int h = options.outHeight;
            // Taking the smaller ratio keeps the shorter side at 50 pixels or more. Example:
            // 800x600 gives min(16, 12) = 12, so the 600 side comes out near 50.
            options.inSampleSize = Math.min(w / 50, h / 50);
            options.inJustDecodeBounds = false;
            // The stream is opened again because the bounds pass has already consumed the first
            // one.
            inputStream = getActivity().getContentResolver().openInputStream(originalUri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Called from a row's grid click with the tapped image's index.
     */
    public void onImageClick(RemarkListData remarkListData, int index) {
        synchronized (mCustomAdapter.mData) {
            boolean isDownloadFinish = true;
            for (int i = 0; i < remarkListData.imageList.size(); ++i) {
                MediaData mediaData = remarkListData.imageList.get(i);
                if (mediaData.mStatus == 0 || mediaData.mStatus == 1) {
                    isDownloadFinish = false;
                    break;
                }
            }

            // All three conditions must hold: no image in the row still at 0 or 1, no dialog
            // already attached under the tag, and the tapped image at 2. A tap while downloads are
            // pending does nothing.
            if (isDownloadFinish == true &&
                    getActivity().getSupportFragmentManager().findFragmentByTag("MediaBrowserDialog") == null &&
                    remarkListData.imageList.get(index).mStatus == 2) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The dialog receives the row's whole imageList and opens at the tapped index.
                mMediaBrowserDialog.setList(getContext(), remarkListData.imageList, index);
                mMediaBrowserDialog.show(fragmentManager, "MediaBrowserDialog");
            }
        }
    }


    // ListView的Adapter类
    private class CustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * Kept only to forward grid taps back to onImageClick.
         */
        private MyFragment mMyFragment;
        private Context mContext;
        /**
         * The fragment reads and changes this list directly (clearing it, appending to it, locking
         * on it), and every such change is followed by notifyDataSetChanged.
         */
        public List<RemarkListData> mData;

        public CustomAdapter(MyFragment fragment, Context context, List<RemarkListData> data) {
            mMyFragment = fragment;
            mContext = context;
            mData = data;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since entries carry no id the list uses.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_remark_row, parent, false);
            }

            final RemarkListData data = (RemarkListData) getItem(position);

            TextView textView_name = convertView.findViewById(R.id.textView_name);
            TextView textView_teacher = convertView.findViewById(R.id.textView_teacher);
            TextView textView_date = convertView.findViewById(R.id.textView_date);
            TextView textView_text = convertView.findViewById(R.id.textView_text);
            TextView textView_news = convertView.findViewById(R.id.textView_news);
            TextView textView_type = convertView.findViewById(R.id.textView_type);

            // A null className shows the subject name and level name joined with no separator;
            // otherwise the class name is shown.
            if(data.className == null) {
                textView_name.setText(data.subjectName + data.subjectLevelName);
            }
            else {
                textView_name.setText(data.className);
            }
            textView_teacher.setText(data.teacherName);
            // The server's timestamp is cut down to minutes by getFormatDate.
            textView_date.setText("发布于"+getFormatDate(data.createTime, "yyyy-MM-dd HH:mm"));
            textView_text.setText(data.content);

            LinearLayout linearLayout_images = convertView.findViewById(R.id.linearLayout_images);
            MediaGridView gridView = convertView.findViewById(R.id.gridView);
            if(data.imageList.size() > 0) {
                linearLayout_images.setVisibility(View.VISIBLE);
                // A new MediaAdapter is built on each bind over the row's own imageList, so status
                // changes made by the bitmap callbacks show after notifyDataSetChanged.
                MediaAdapter mediaAdapter = new MediaAdapter(mContext, data.imageList);
                gridView.setAdapter(mediaAdapter);
                // The listener captures this row's data; the position it receives is the image
                // index within the grid, not the list row.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ((RemarkFragmentAll)mMyFragment).onImageClick(data, position);
                    }
                });
            }
            else {
                linearLayout_images.setVisibility(View.GONE);
            }

            LinearLayout linearLayout_star = convertView.findViewById(R.id.linearLayout_star);
            // The flower rating appears only for type 0: a score of 0 to 5 lights that many of the
            // five icons from the left, so a score of 3 lights the first three.
            if(data.type == 0) {
                linearLayout_star.setVisibility(View.VISIBLE);
                ImageView imageView1 =(ImageView)convertView.findViewById(R.id.imageView1);
                ImageView imageView2 =(ImageView)convertView.findViewById(R.id.imageView2);
                ImageView imageView3 =(ImageView)convertView.findViewById(R.id.imageView3);
                ImageView imageView4 =(ImageView)convertView.findViewById(R.id.imageView4);
                ImageView imageView5 =(ImageView)convertView.findViewById(R.id.imageView5);

                switch (data.score) {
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
            }
            else {
                linearLayout_star.setVisibility(View.GONE);
            }

            // Types 1 to 4 each get their own label; type 0 and any other value fall through to
            // the default label.
            if(data.type == 1) {
                textView_type.setText("学员风采");
            }
            else if(data.type == 2) {
                textView_type.setText("获奖记录");
            }
            else if(data.type == 3) {
                textView_type.setText("作品展示");
            }
            else if(data.type == 4) {
                textView_type.setText("学期总结");
            }
            else {
                textView_type.setText("课堂点评");
            }

            if(data.isRead == 0) {    // 未读，发送”设为已读“请求
                textView_news.setVisibility(View.VISIBLE);

                // httpRequest doubles as a sent flag, so rebinding the same unread row while
                // scrolling does not send a second request.
                if(data.httpRequest == null) {
                    // Its response comes back to this fragment, which hands it to parserRead.
                    data.httpRequest = new MyHttpRequest(RemarkFragmentAll.this);

                    List<MyHttpParameters> paras = new ArrayList<MyHttpParameters>();
                    paras.add(new MyHttpParameters("token", GlobalCode.token));
                    paras.add(new MyHttpParameters("studentId", GlobalCode.studentID));
                    // The server identifies the entry by its studentCommentId.
                    paras.add(new MyHttpParameters("id", "" + data.studentCommentId));
                    data.httpRequest.requestString(Connection.kURL_COMMENT_UPDATE + MyHttpParameters.parameterstoString(paras));
                }
            }
            else {
                textView_news.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Parses the server's yyyy-MM-dd HH:mm:ss form and formats it with the given pattern,
         * which drops the seconds for the row date. A null input gives an empty string, and a
         * value that fails to parse is returned unchanged, so the row still shows the raw text.
         */
        private String getFormatDate(String originalDate, String format) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            if (originalDate == null) {
                return "";
            }
            try{
                date = formatter.parse(originalDate);
            }catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null) {
                return originalDate;
            }

            SimpleDateFormat sdf2 = new SimpleDateFormat(format);
            return sdf2.format(date);
        }
    }
}
