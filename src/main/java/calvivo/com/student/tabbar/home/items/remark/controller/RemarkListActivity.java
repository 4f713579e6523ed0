/*
 * Shows a paged, pull-to-refresh list of teacher remarks for one subject level or one class, taken
 * from the RemarkGridData in the start intent. A pull down sends page 1 on mHttpRequestHeader and
 * a pull up sends the next page on mHttpRequestFooter. onStringFinishLoading routes each reply by
 * which request object finished: refresh replies replace the adapter, load-more replies append to
 * it, and any other reply comes from a per-row mark-read request made in getView and lowers the
 * unread count. Each remark's images are first matched against files in an images folder under the
 * cache directory, and the rest are downloaded; the bitmap callbacks find the owning MediaData by
 * request, save the JPEG and a thumbnail, and update its status. The adapter's mData list is both
 * the shown data and the lock that onDestroy, the parsers, the bitmap callbacks and onImageClick
 * synchronize on.
 */
package calvivo.com.student.tabbar.home.items.remark.controller;

import android.content.Context;
import android.content.Intent;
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

import code.common.controller.MyAppCompatActivity;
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
import calvivo.com.student.tabbar.home.items.remark.model.RemarkGridData;
import calvivo.com.student.tabbar.home.items.remark.model.RemarkListData;
import code.common.model.Connection;

/**
 * Serves as the PullableLayout listener and overrides the string and bitmap request callbacks, so
 * all paging, parsing and image caching run inside this one activity.
 */
public class RemarkListActivity extends MyAppCompatActivity implements PullableLayout.PullableListener {

    /**
     * Set from the "TransferData" extra. classType 1 selects a query by subjectLevelId, and any
     * other value selects one by classId. parserRead lowers its unReadCount, and goBack hands that
     * count back.
     */
    private RemarkGridData mReceiveData;
    /**
     * Two separate request objects let onStringFinishLoading tell a refresh reply from a load-more
     * reply by identity alone.
     */
    private MyHttpRequest mHttpRequestHeader;
    private MyHttpRequest mHttpRequestFooter;
    private PullableLayout mPullableLayout;
    private PullableListView mListView;
    private CustomAdapter mCustomAdapter;
    /**
     * Result code for goBack; it stays 0 until parserRead sees a successful mark-read while
     * unReadCount is still above zero.
     */
    private int mResult;
    /**
     * One dialog instance is reused for every image tap; onImageClick checks for its fragment tag
     * before showing it again.
     */
    private MediaBrowserDialog mMediaBrowserDialog;
    private ImageView mImageView_nodata;
    /**
     * Last loaded page and the total page count from the server. Paging stops once mCurrPage + 1
     * exceeds mPageCount, so with the starting values 1 and 0, a load-more before any refresh
     * reports no more pages.
     */
    private int mCurrPage = 1;
    private int mPageCount = 0;
    /**
     * Sent as pageSize on every list request and used as the divisor when mPageCount is derived.
     */
    private final int kPAGE_SIZE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark_list);

        Intent startIntent = getIntent();
        mReceiveData = (RemarkGridData) startIntent.getSerializableExtra("TransferData");

        mNavigationBarLeft.setVisibility(View.VISIBLE);
        // For classType 1 the title is the subject name followed by the level name; otherwise it
        // is the class name.
        if (mReceiveData.classType == 1) {
            mNavigationBarTitle.setText(mReceiveData.subjectName + mReceiveData.subjectLevelName);
        } else {
            mNavigationBarTitle.setText(mReceiveData.className);
        }

        mPullableLayout = (PullableLayout) findViewById(R.id.pullableLayout);
        mListView = (PullableListView) findViewById(R.id.listView);
        mPullableLayout.initWithContext(this);
        mImageView_nodata = (ImageView) findViewById(R.id.imageView_nodata);

        mPullableLayout.setPullableListener(this);
        mMediaBrowserDialog = new MediaBrowserDialog();

        mHttpRequestHeader = new MyHttpRequest(this);
        mHttpRequestFooter = new MyHttpRequest(this);
        mResult = 0;

        // An empty adapter is installed so the list has one before the first reply; parserRefresh
        // later replaces it with a new adapter.
        List data = new ArrayList();
        mCustomAdapter = new CustomAdapter(this, data);
        mListView.setAdapter(mCustomAdapter);
        // Starts an initial refresh, so the list fills without a manual pull.
        mPullableLayout.autoRefresh();
        GlobalCode.print("RemarkClassListActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ RemarkClassListActivity onDestroy");
        // 取消下载
        if (mCustomAdapter != null) {
            // Holds the list's lock so the bitmap callbacks, which search the same list under the
            // same lock, cannot run in the middle of this loop.
            synchronized (mCustomAdapter.mData) {
                for (RemarkListData data : (List<RemarkListData>) mCustomAdapter.mData) {
                    if (data.httpRequest != null) {
                        data.httpRequest.requestCancel();
                        data.httpRequest = null;
                    }
                    for (int i = 0; i < data.imageList.size(); i++) {
                        MediaData mediaData = (MediaData) data.imageList.get(i);
                        // Only status 1 marks a download that was started and has no result yet,
                        // so only those requests are cancelled. Images in other states have
                        // nothing running.
                        if (mediaData.mStatus == 1) {
                            mediaData.mHttpRequest.requestCancel();
                        }
                    }
                    // Clearing each image list means a late bitmap callback finds no matching
                    // MediaData and changes no status.
                    data.imageList.clear();
                }
            }
        }
        // The list requests are cancelled after the row requests, whether or not they are still
        // running.
        mHttpRequestHeader.requestCancel();
        mHttpRequestFooter.requestCancel();
    }

    @Override
    public void goBack() {
        // Returns the current unread count to RemarkActivity in the result intent. mResult tells
        // the caller whether any remark was marked read while this screen was open.
        Intent intent = new Intent(this, RemarkActivity.class);
        intent.putExtra("unReadCount", mReceiveData.unReadCount);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(mResult, intent);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onRefresh() {
        // Without login info no request is sent, and the layout is reset instead of waiting for a
        // reply that will not come.
        if (!GlobalCode.isInfoNull()) {
            httpRequestRefresh(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        } else {
            mPullableLayout.reset();
        }
    }

    @Override
    public void onLoadMore() {
        if (!GlobalCode.isInfoNull()) {
            // Example: total 45 gives mPageCount 3; after page 3 is loaded, nextPage is 4, which
            // is greater than 3, so no request goes out and the layout is marked as having no more
            // pages.
            int nextPage = mCurrPage + 1;
            if (nextPage > mPageCount) {
                mPullableLayout.setPullLoadNoMore();
            } else {
                httpRequestMore(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, nextPage);
            }
        } else {
            mPullableLayout.reset();
        }
    }

    /**
     * Always asks for page 1 on the header request. The username argument is not part of the
     * query; the parameters are turned into a query string and appended to the comment-list URL.
     */
    private void httpRequestRefresh(String username, String token, String studentID) {
        if (mReceiveData.classType == 1) {
            List loadString = new ArrayList();
            loadString.add(new MyHttpParameters("token", token));
            loadString.add(new MyHttpParameters("studentId", studentID));
            loadString.add(new MyHttpParameters("subjectLevelId", "" + mReceiveData.subjectLevelId));
            loadString.add(new MyHttpParameters("page", "" + 1));
            loadString.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
            mHttpRequestHeader.requestString(Connection.kURL_COMMENT_LIST + MyHttpParameters.parameterstoString(loadString));
        } else {
            List loadString = new ArrayList();
            loadString.add(new MyHttpParameters("token", token));
            loadString.add(new MyHttpParameters("studentId", studentID));
            loadString.add(new MyHttpParameters("classId", "" + mReceiveData.classId));
            loadString.add(new MyHttpParameters("page", "" + 1));
            loadString.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
            mHttpRequestHeader.requestString(Connection.kURL_COMMENT_LIST + MyHttpParameters.parameterstoString(loadString));
        }
    }

    /**
     * Same query as the refresh path, except that the page comes from the caller and the reply
     * arrives on the footer request.
     */
    private void httpRequestMore(String username, String token, String studentID, int page) {
        if (mReceiveData.classType == 1) {
            List loadString = new ArrayList();
            loadString.add(new MyHttpParameters("token", token));
            loadString.add(new MyHttpParameters("studentId", studentID));
            loadString.add(new MyHttpParameters("subjectLevelId", "" + mReceiveData.subjectLevelId));
            loadString.add(new MyHttpParameters("page", "" + page));
            loadString.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
            mHttpRequestFooter.requestString(Connection.kURL_COMMENT_LIST + MyHttpParameters.parameterstoString(loadString));
        } else {
            List loadString = new ArrayList();
            loadString.add(new MyHttpParameters("token", token));
            loadString.add(new MyHttpParameters("studentId", studentID));
            loadString.add(new MyHttpParameters("classId", "" + mReceiveData.classId));
            loadString.add(new MyHttpParameters("page", "" + page));
            loadString.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
            mHttpRequestFooter.requestString(Connection.kURL_COMMENT_LIST + MyHttpParameters.parameterstoString(loadString));
        }
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String responseString) {
        // Any request that is neither header nor footer is taken to be a row's mark-read request
        // from getView.
        if (request.equals(mHttpRequestHeader)) {
            parserRefresh(responseString);
        } else if (request.equals(mHttpRequestFooter)) {
            parserMore(responseString);
        } else {
            parserRead(responseString);
        }
        // Runs after parsing, so the page test uses the mCurrPage and mPageCount the parser has
        // just stored. A mark-read reply does not touch the pull layout.
        if (request.equals(mHttpRequestHeader) || request.equals(mHttpRequestFooter)) {
            int nextPage = mCurrPage + 1;
            if (nextPage > mPageCount) {
                mPullableLayout.setPullLoadNoMore();
            } else {
                mPullableLayout.scrollBack();
            }
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        // A failed list request leaves the data and page counters as they were and only settles
        // the pull layout. A failed mark-read is ignored, so unReadCount stays unchanged.
        if (request.equals(mHttpRequestHeader) || request.equals(mHttpRequestFooter)) {
            int nextPage = mCurrPage + 1;
            if (nextPage > mPageCount) {
                mPullableLayout.setPullLoadNoMore();
            } else {
                mPullableLayout.scrollBack();
            }
        }
    }

    private void parserRefresh(String responseString) {
        try {
            // A null from mJsonParser.error ends parsing with no change to the list or the page
            // counters.
            JSONObject responseJSON = mJsonParser.error(responseString);
            if (null == responseJSON) {
                return;
            }
            // The reply nests its data: the outer "data" array's first element holds "total" and
            // an inner "data" array of remarks. An empty outer array leaves everything as it was.
            JSONArray responseData = responseJSON.getJSONArray("data");
            if (responseData.length() <= 0) {
                return;
            }
            JSONObject yushool = responseData.getJSONObject(0);

            List data = new ArrayList();

            mCurrPage = 1;
            // Float division and then rounding up. For example, total 41 gives 41 / 20 = 2.05,
            // which rounds up to 3 pages, and total 0 gives 0 pages.
            mPageCount = (int) Math.ceil((((float) yushool.getInt("total")) / ((float) kPAGE_SIZE)));

            JSONArray responseDetails = yushool.getJSONArray("data");
            for (int i = 0; i < responseDetails.length(); i++) {
                JSONObject responseDetail = responseDetails.getJSONObject(i);
                // Every field of a remark is read as a string, with null as the default, and
                // RemarkListData builds its own fields and imageList from this map.
                Map<String, String> keyValues = new HashMap<String, String>();
                Iterator it = responseDetail.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = GlobalCode.jsonGetString(responseDetail, key, null);
                    keyValues.put(key, value);
                }
                RemarkListData remarkData = new RemarkListData(this, keyValues);
                data.add(remarkData);
            }
            // loadCache runs first so images already on disk become status 2; only the ones still
            // at 0 are set to 1 and downloaded. Reversing the order would download cached images
            // again.
            for (RemarkListData remarkData : (List<RemarkListData>) data) {
                loadCache(remarkData.imageList);
                for (int i = 0; i < remarkData.imageList.size(); i++) {
                    MediaData mediaData = (MediaData) remarkData.imageList.get(i);
                    if (mediaData.mStatus == 0) {
                        mediaData.mStatus = 1;
                        mediaData.mHttpRequest.requestBitmap(mediaData.mDownloadUrl);
                    }
                }
            }
            // 取消下载
            if (mCustomAdapter != null) {
                synchronized (mCustomAdapter.mData) {
                    // The old rows' mark-read and image requests are cancelled before the list
                    // they live in is dropped.
                    for (RemarkListData oldData : (List<RemarkListData>) mCustomAdapter.mData) {
                        if (oldData.httpRequest != null) {
                            oldData.httpRequest.requestCancel();
                            oldData.httpRequest = null;
                        }
                        for (int i = 0; i < oldData.imageList.size(); i++) {
                            MediaData mediaData = (MediaData) oldData.imageList.get(i);
                            if (mediaData.mStatus == 1) {
                                mediaData.mHttpRequest.requestCancel();
                            }
                        }
                        oldData.imageList.clear();
                    }
                }
            }
            // A new adapter over the new list replaces the old one, so the old list, now emptied
            // of images, is no longer shown.
            mCustomAdapter = new RemarkListActivity.CustomAdapter(this, data);
            mListView.setAdapter(mCustomAdapter);

            // The placeholder image shows only when the parsed page had no remarks.
            if (mCustomAdapter.mData.size() > 0) {
                mImageView_nodata.setVisibility(View.INVISIBLE);
            } else {
                mImageView_nodata.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the refresh path, this takes the current page from the server's "currentPage" and
     * appends rows instead of replacing the adapter.
     */
    private void parserMore(String responseString) {
        try {
            JSONObject responseJSON = mJsonParser.error(responseString);
            if (null == responseJSON) {
                return;
            }
            JSONArray responseData = responseJSON.getJSONArray("data");
            if (responseData.length() <= 0) {
                return;
            }
            JSONObject yushool = responseData.getJSONObject(0);

            List data = new ArrayList();
            mCurrPage = yushool.getInt("currentPage");
            // Double division has the same effect as in parserRefresh: 45 * 1.0 / 20 = 2.25, which
            // rounds up to 3.
            mPageCount = (int) Math.ceil(yushool.getInt("total") * 1.0 / kPAGE_SIZE);

            JSONArray responseDetails = yushool.getJSONArray("data");
            for (int i = 0; i < responseDetails.length(); i++) {
                JSONObject responseDetail = responseDetails.getJSONObject(i);
                Map<String, String> keyValues = new HashMap<String, String>();
                Iterator it = responseDetail.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = GlobalCode.jsonGetString(responseDetail, key, null);
                    keyValues.put(key, value);
                }
                RemarkListData remarkData = new RemarkListData(this, keyValues);
                data.add(remarkData);
            }
            for (RemarkListData remarkData : (List<RemarkListData>) data) {
                loadCache(remarkData.imageList);
                for (int i = 0; i < remarkData.imageList.size(); i++) {
                    MediaData mediaData = (MediaData) remarkData.imageList.get(i);
                    if (mediaData.mStatus == 0) {
                        mediaData.mStatus = 1;
                        mediaData.mHttpRequest.requestBitmap(mediaData.mDownloadUrl);
                    }
                }
            }
            // The new rows join the existing list, so downloads already running for earlier rows
            // still find their MediaData in the bitmap callbacks.
            mCustomAdapter.mData.addAll(data);
            mCustomAdapter.notifyDataSetChanged();

            if (mCustomAdapter.mData.size() > 0) {
                mImageView_nodata.setVisibility(View.INVISIBLE);
            } else {
                mImageView_nodata.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the raw reply directly instead of going through mJsonParser; an "error" of 0 counts
     * as success. A missing key throws a JSONException, which is only logged.
     */
    private void parserRead(String responseString) {
        try {
            JSONObject responseJSON = new JSONObject(responseString);
            int error = responseJSON.getInt("error");
            if (error == 0) {
                synchronized (mReceiveData) {
                    // The count is never lowered below zero, so extra mark-read replies after it
                    // reaches zero leave it and mResult unchanged.
                    if (mReceiveData.unReadCount > 0) {
                        mReceiveData.unReadCount--;
                        mResult = RESULT_OK;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBitmapFinishLoading(MyHttpRequest request, Bitmap bitmap) {
        super.onBitmapFinishLoading(request, bitmap);
        // Searches every row's images for the MediaData that owns this request. The inner break
        // leaves the image loop, and the null check below then leaves the row loop.
        synchronized (mCustomAdapter.mData) {
            MediaData mediaData = null;
            for (int i = 0; i < mCustomAdapter.mData.size(); i++) {
                RemarkListData remarkData = (RemarkListData) mCustomAdapter.mData.get(i);
                for (int j = 0; j < remarkData.imageList.size(); j++) {
                    MediaData it = (MediaData) remarkData.imageList.get(j);
                    if (request.equals(it.mHttpRequest)) {
                        mediaData = it;
                        break;
                    }
                }
                if (mediaData != null) {
                    break;
                }
            }
            if (mediaData != null) {
                // The file name is the last path segment of the download URL; for example,
                // ".../x/y/pic.jpg" gives "pic.jpg". Cached files are found again by this same
                // name in loadCache.
                String[] urlStrings = mediaData.mDownloadUrl.split("/");
                if (urlStrings.length > 0) {
                    String filename = urlStrings[urlStrings.length - 1];
                    File cacheDir = null;
                    // 图片路径
                    File target = null;
                    try {
                        // External cache when storage is mounted or not removable, otherwise
                        // internal cache. loadCache uses the same rule, so files saved here are
                        // found there.
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
                            cacheDir = getExternalCacheDir();
                        } else {
                            cacheDir = getCacheDir();
                        }
                        File file = new File(cacheDir + "/images");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        target = new File(cacheDir + "/images", filename);
                        FileOutputStream out = new FileOutputStream(target);
                        // Saved as a JPEG at quality 100, whatever format was downloaded.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Status 2 makes the image eligible for the browser in onImageClick; status 4
                    // marks it as failed.
                    if (target != null) {
                        mediaData.mThumbnailUri = createThumbnail(cacheDir, bitmap, filename);
                        mediaData.mStatus = 2;
                        mediaData.mCacheFile = target;
                    } else {
                        mediaData.mStatus = 4;
                    }
                } else {
                    mediaData.mStatus = 4;
                }
            }
            // The downloaded bitmap is recycled whether or not a matching item was found, so
            // afterwards only the saved files and thumbnail URI refer to this image.
            bitmap.recycle();
            // Rebinds the rows so their image grids pick up the new statuses.
            mCustomAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBitmapFailWithError(MyHttpRequest request) {
        // On failure the matching image is set to 4, which is neither 0 nor 1, so onImageClick
        // stops waiting on it.
        super.onBitmapFailWithError(request);
        synchronized (mCustomAdapter.mData) {
            MediaData mediaData = null;
            for (int i = 0; i < mCustomAdapter.mData.size(); i++) {
                RemarkListData remarkData = (RemarkListData) mCustomAdapter.mData.get(i);
                for (int j = 0; j < remarkData.imageList.size(); j++) {
                    MediaData it = (MediaData) remarkData.imageList.get(j);
                    if (request.equals(it.mHttpRequest)) {
                        mediaData = it;
                        break;
                    }
                }
                if (mediaData != null) {
                    break;
                }
            }
            if (mediaData != null) {
                mediaData.mStatus = 4;
            }
            mCustomAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only images still at status 0 are checked. A cached file with the URL's last segment as its
     * name sets the thumbnail URI, status 2 and the cache file; if no images folder exists,
     * nothing changes and every image stays at 0 for download.
     */
    private void loadCache(List imageList) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cacheDir = getExternalCacheDir();
        } else {
            cacheDir = getCacheDir();
        }
        File cacheImages = null;
        for (File file : cacheDir.listFiles()) {
            if (file.isDirectory()) {
                if (file.getName().equals("images")) {
                    cacheImages = file;
                    break;
                }
            }
        }
        if (cacheImages != null) {
            for (int i = 0; i < imageList.size(); i++) {
                MediaData mediaData = (MediaData) imageList.get(i);
                if (mediaData.mStatus == 0) {
                    String[] urlStrings = mediaData.mDownloadUrl.split("/");
                    if (urlStrings.length > 0) {
                        String filename = urlStrings[urlStrings.length - 1];
                        for (File file : cacheImages.listFiles()) {
                            if (filename.equals(file.getName())) {
                                // The images folder is passed as the directory in which
                                // getThumbnail looks for and writes the thumbnail.
                                mediaData.mThumbnailUri = getThumbnail(cacheImages, file);
                                mediaData.mStatus = 2;
                                mediaData.mCacheFile = file;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scales by the smaller of 50 / width and 50 / height, so the longer side becomes 50 px. For
     * example, 400 x 200 gives 0.125 and 0.25, and 0.125 yields 50 x 25. The result is written as
     * "thumbnail_" plus the file name in the images folder.
     */
    private Uri createThumbnail(File cacheDir, Bitmap bitmap, String filename) {
        Bitmap thumbnail = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int maxLength = 50;
            double scaleWidth = (double) (maxLength / (double) width);
            double scaleHeight = (double) (maxLength / (double) height);
            scaleWidth = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
            Matrix matrix = new Matrix();
            matrix.setScale((float) scaleWidth, (float) scaleWidth);
            thumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            File target = new File(cacheDir + "/images", "thumbnail_" + filename);
            try {
                FileOutputStream out = new FileOutputStream(target);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return Uri.fromFile(target);
        } finally {
            if (thumbnail != null) {
                thumbnail.recycle();
            }
        }
    }

    /**
     * Reuses an existing "thumbnail_" file in the given directory. Only when none exists does it
     * decode a downsampled copy of the original and write it.
     */
    private Uri getThumbnail(File cacheDir, File original) {
        String filename = "thumbnail_" + original.getName();
        File target = null;
        File[] tmpFiles = cacheDir.listFiles();
        for (File file : tmpFiles) {
            if (filename.equals(file.getName())) {
                target = file;
                break;
            }
        }
        // When createThumbnailBitmap fails to decode it returns null, and no thumbnail file is
        // written.
        if (target == null) {
            Bitmap thumbnail = createThumbnailBitmap(original);
            // The thumbnail sits next to the original, in the same directory that was searched.
            target = new File(cacheDir, filename);
            if (thumbnail == null) {
                return Uri.fromFile(target);
            }
            try {
                FileOutputStream out = new FileOutputStream(target);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The decoded thumbnail is recycled once it has been written out, whether or not
                // the write succeeded.
                if (thumbnail != null) {
                    thumbnail.recycle();
                }
            }
        }
        return Uri.fromFile(target);
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
     * sample size. It returns null when the file cannot be opened.
     */
    private Bitmap createThumbnailBitmap(File cacheFile) {
        Uri imageUri = Uri.fromFile(cacheFile);
        Bitmap thumbnail = null;
        try {
            // Work out what the original dimensions are
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
            // creates no bitmap.
            options.inJustDecodeBounds = true;
            InputStream stream = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            int width = options.outWidth;
            int height = options.outHeight;
            int maxLength = 50;
            //Work out the scaling required
            options.inSampleSize = Math.min(width / maxLength, height / maxLength);
            //Actually load the image
            options.inJustDecodeBounds = false;
            // The stream is opened again because the first decode has already read the first one.
            stream = getContentResolver().openInputStream(imageUri);
            thumbnail = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return thumbnail;
    }

    /**
     * Opens the browser only when no image of this remark is still at 0 or 1, no fragment with the
     * browser's tag is already present, and the tapped image is at status 2. Tapping a failed
     * image does nothing, even when the others loaded.
     */
    public void onImageClick(RemarkListData remarkData, int selectedIndex) {
        synchronized (mCustomAdapter.mData) {
            boolean isOK = true;
            // 判断是否所有图片下载完成
            for (int i = 0; i < remarkData.imageList.size(); i++) {
                MediaData mediaData = (MediaData) remarkData.imageList.get(i);
                if (mediaData.mStatus == 0 || mediaData.mStatus == 1) {
                    isOK = false;
                    break;
                }
            }
            // Checking the fragment tag keeps a second tap from showing the reused dialog a second
            // time.
            if (isOK && getSupportFragmentManager().findFragmentByTag("MediaBrowserDialog") == null) {
                MediaData mediaData = (MediaData) remarkData.imageList.get(selectedIndex);
                if (mediaData.mStatus == 2) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    mMediaBrowserDialog.setList(this, remarkData.imageList, selectedIndex);
                    mMediaBrowserDialog.show(fragmentManager, "MediaBrowserDialog");
                }
            }
        }
    }

    /**
     * List adapter over RemarkListData rows. Its public mData is read and locked directly by the
     * activity.
     */
    private class CustomAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private Context mContext;
        /**
         * Raw list of RemarkListData. It is also the monitor for the activity's synchronized
         * blocks and is swapped only by building a new adapter.
         */
        public List mData;

        public CustomAdapter(Context context, List data) {
            mContext = context;
            mData = data;
            mInflater = LayoutInflater.from(mContext);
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
            // The position itself serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused row views keep whatever the previous binding set, so each field below is set
            // again on every call.
            View cell = convertView;
            if (cell == null) {
                cell = mInflater.inflate(R.layout.listview_remark_row, parent, false);
            }
            final RemarkListData data = (RemarkListData) getItem(position);
            TextView textView_name = (TextView) cell.findViewById(R.id.textView_name);
            TextView textView_teacher = (TextView) cell.findViewById(R.id.textView_teacher);
            TextView textView_date = (TextView) cell.findViewById(R.id.textView_date);
            TextView textView_text = (TextView) cell.findViewById(R.id.textView_text);
            final TextView textView_news = (TextView) cell.findViewById(R.id.textView_news);

            // A row without a class name shows the subject name followed by the level name, the
            // same choice onCreate makes for the title.
            if (data.className == null) {
                textView_name.setText(data.subjectName + data.subjectLevelName);
            } else {
                textView_name.setText(data.className);
            }
            textView_teacher.setText(data.teacherName);
            // The server time is reformatted to minutes and shown after a fixed prefix.
            String userCreateTime = getFormatDate(data.createTime, "yyyy-MM-dd HH:mm");
            textView_date.setText("发布于" + userCreateTime);
            textView_text.setText(data.content);

            // 列表图片
            LinearLayout linearLayout_images = (LinearLayout) cell.findViewById(R.id.linearLayout_images);
            MediaGridView gridView = (MediaGridView) cell.findViewById(R.id.gridView);
            if (data.imageList.size() > 0) {
                linearLayout_images.setVisibility(View.VISIBLE);
                // A new MediaAdapter is built on each bind. The listener captures this row's data,
                // so the tapped position indexes into data.imageList.
                gridView.setAdapter(new MediaAdapter(mContext, data.imageList));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // mContext is the activity, since the shown code creates the adapter only
                        // with "this" from RemarkListActivity.
                        RemarkListActivity activity = (RemarkListActivity) mContext;
                        activity.onImageClick(data, position);
                    }
                });
            } else {
                linearLayout_images.setVisibility(View.GONE);
            }

            ImageView imageView1 = (ImageView) cell.findViewById(R.id.imageView1);
            ImageView imageView2 = (ImageView) cell.findViewById(R.id.imageView2);
            ImageView imageView3 = (ImageView) cell.findViewById(R.id.imageView3);
            ImageView imageView4 = (ImageView) cell.findViewById(R.id.imageView4);
            ImageView imageView5 = (ImageView) cell.findViewById(R.id.imageView5);

            // The score is truncated to an int. Cases 1 to 5 set the lit flowers to the coloured
            // image and the rest to gray. A score outside 0 to 5 leaves the cell unchanged.
            switch ((int) data.score) {
                case 0: {
                    imageView1.setImageResource(R.mipmap.gray_flower);
                    imageView2.setImageResource(R.mipmap.gray_flower);
                    imageView3.setImageResource(R.mipmap.gray_flower);
                    imageView4.setImageResource(R.mipmap.gray_flower);
                    imageView5.setImageResource(R.mipmap.gray_flower);
                }
                break;
                case 1: {
                    imageView1.setImageResource(R.mipmap.flower);
                    imageView2.setImageResource(R.mipmap.gray_flower);
                    imageView3.setImageResource(R.mipmap.gray_flower);
                    imageView4.setImageResource(R.mipmap.gray_flower);
                    imageView5.setImageResource(R.mipmap.gray_flower);
                }
                break;
                case 2: {
                    imageView1.setImageResource(R.mipmap.flower);
                    imageView2.setImageResource(R.mipmap.flower);
                    imageView3.setImageResource(R.mipmap.gray_flower);
                    imageView4.setImageResource(R.mipmap.gray_flower);
                    imageView5.setImageResource(R.mipmap.gray_flower);
                }
                break;
                case 3: {
                    imageView1.setImageResource(R.mipmap.flower);
                    imageView2.setImageResource(R.mipmap.flower);
                    imageView3.setImageResource(R.mipmap.flower);
                    imageView4.setImageResource(R.mipmap.gray_flower);
                    imageView5.setImageResource(R.mipmap.gray_flower);
                }
                break;
                case 4: {
                    imageView1.setImageResource(R.mipmap.flower);
                    imageView2.setImageResource(R.mipmap.flower);
                    imageView3.setImageResource(R.mipmap.flower);
                    imageView4.setImageResource(R.mipmap.flower);
                    imageView5.setImageResource(R.mipmap.gray_flower);
                }
                break;
                case 5: {
                    imageView1.setImageResource(R.mipmap.flower);
                    imageView2.setImageResource(R.mipmap.flower);
                    imageView3.setImageResource(R.mipmap.flower);
                    imageView4.setImageResource(R.mipmap.flower);
                    imageView5.setImageResource(R.mipmap.flower);
                }
                break;
            }

            // An unread row shows the marker and, the first time it is bound, sends a mark-read
            // request; the stored httpRequest stops rebinds from sending it again. isRead is not
            // changed here, so the marker stays until the list is reloaded.
            if (data.isRead == 0) {
                textView_news.setVisibility(View.VISIBLE);
                if (data.httpRequest == null) {
                    // The activity is the request's callback target, so the reply reaches the else
                    // branch of onStringFinishLoading and then parserRead.
                    data.httpRequest = new MyHttpRequest((RemarkListActivity) mContext);
                    List loadString = new ArrayList();
                    loadString.add(new MyHttpParameters("token", GlobalCode.token));
                    loadString.add(new MyHttpParameters("studentId", GlobalCode.studentID));
                    loadString.add(new MyHttpParameters("id", "" + data.studentCommentId));
                    data.httpRequest.requestString(Connection.kURL_COMMENT_UPDATE + MyHttpParameters.parameterstoString(loadString));
                }
            } else {
                textView_news.setVisibility(View.INVISIBLE);
            }
            return cell;
        }

        /**
         * A null input gives an empty string. Otherwise the input is parsed as seconds-precision
         * time and formatted with the given pattern; for example, an input ending in 14:30:00
         * comes out ending in 14:30.
         */
        private String getFormatDate(String formatData, String format) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf = null;
            Date d = null;
            if (formatData == null) {
                return "";
            }
            try {
                // The input must be in yyyy-MM-dd HH:mm:ss. If parsing fails, d stays null and
                // the input is shown as it is.
                d = df.parse(formatData);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (d == null) {
                return formatData;
            }
            // The output format is built only after a successful parse; with the pattern passed
            // from getView, only the seconds are dropped.
            sdf = new SimpleDateFormat(format);
            return sdf.format(d);
        }
    }
}
