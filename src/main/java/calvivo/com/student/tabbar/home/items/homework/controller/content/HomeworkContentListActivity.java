/*
 * Shows one homework item as a chat-style list: first the homework's own text and images, then the
 * replies fetched from the server, with a button that opens the reply screen and reloads the list
 * when a reply is sent. onCreate builds the first entry, may tell the server the homework was
 * read, and requests the reply list; onStringFinishLoading routes each string response by the
 * request object that sent it. Each image URL gets its own request object, so the bitmap callbacks
 * can find their MediaData by comparing senders. Those callbacks save the picture and a small
 * thumbnail under an images folder in the cache directory and update the image's status. That
 * status (0, 1, 2, 4) is shared with loadCache, onDestroy and onImageClick, and the bitmap
 * callbacks, onDestroy and onImageClick walk the adapter data while holding the adapter's data
 * list as a lock.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.content;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.homework.controller.list.HomeworkActivity;
import calvivo.com.student.tabbar.home.items.homework.controller.list.HomeworkListActivity;
import calvivo.com.student.tabbar.home.items.homework.controller.reply.HomeworkReplyActivity;
import calvivo.com.student.tabbar.home.items.homework.model.content.HomeworkContentData;
import calvivo.com.student.tabbar.home.items.homework.model.content.MediaData;
import calvivo.com.student.tabbar.home.items.homework.model.list.HomeworkListData;
import calvivo.com.student.tabbar.home.items.homework.view.content.ContentAdapter;
import code.common.model.Connection;

public class HomeworkContentListActivity extends MyAppCompatActivity implements View.OnClickListener  {


    /**
     * Chooses the screen goBack returns to: 0 for HomeworkActivity, 1 for HomeworkListActivity;
     * read from the "goBackActivity" extra, defaulting to 0.
     */
    private int                 mGoBackActivity = 0;
    private ListView            mListView;
    private ContentAdapter mContentAdapter;
    private HomeworkListData    mReceiveData;
    private Button              mButtonReply;
    private RelativeLayout mRelativeLayout_bar;
    private ProgressDialog      mProgressDialog;

    private MyHttpRequest mHttpRequestRead;
    private MyHttpRequest mHttpRequestReply;

    /**
     * Result code handed back in goBack; it starts at 0 (RESULT_CANCELED) and becomes -1
     * (RESULT_OK) once the server confirms the homework was marked read.
     */
    private int                 mResult;

    /**
     * A single dialog instance reused for every image tap; onImageClick checks the fragment tag so
     * it is not shown twice.
     */
    protected MediaBrowserDialog mMediaBrowserDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_content_list);
        mEnableHideKeyboard = false;

        Intent intent = getIntent();
        mGoBackActivity = intent.getIntExtra("goBackActivity",0);
        // The homework list item passed in by the caller; everything below reads its fields, so
        // the extra must be present.
        mReceiveData = (HomeworkListData) getIntent().getSerializableExtra("TransferData");
        mListView = (ListView)findViewById(R.id.listView);
        mRelativeLayout_bar = (RelativeLayout)findViewById(R.id.relativeLayout_bar);
        mButtonReply = (Button)findViewById(R.id.btn_reply);


        mNavigationBarLeft.setVisibility(View.VISIBLE);
        // A null className means the item is subject homework: the title joins the subject and
        // level names and the bars use a purple theme; otherwise the class name and a green theme
        // are used.
        if(mReceiveData.className == null){
            String subjectName = mReceiveData.subjectName;
            String subjectLevelName = mReceiveData.subjectLevelName;

            mNavigationBarTitle.setText(subjectName+subjectLevelName);

            setNavigationBarColor(Color.argb(255,143,122,234));

            mRelativeLayout_bar.setBackgroundColor(Color.argb(255,143,122,234));
            mButtonReply.setTextColor(Color.argb(255,143,122,234));
        }else{
            String className = mReceiveData.className;
            mNavigationBarTitle.setText(className);

            setNavigationBarColor(Color.argb(255,131,184,85));

            mRelativeLayout_bar.setBackgroundColor(Color.argb(255,131,184,85));
            mButtonReply.setTextColor(Color.argb(255,131,184,85));
        }
        mButtonReply.setOnClickListener(this);

        // initData must run after mListView is assigned above, since it attaches the adapter to
        // that view.
        initData();

        mMediaBrowserDialog = new MediaBrowserDialog();

        // Separate request objects for the read mark and the reply list let onStringFinishLoading
        // tell their responses apart.
        mHttpRequestRead = new MyHttpRequest(this);
        mHttpRequestReply = new MyHttpRequest(this);

        mResult = 0;

        mProgressDialog = GlobalCode.newProgressDialog(this);
        // Only unread items (isRead 0) send the mark-read request, so mResult stays 0 for items
        // already read.
        if(mReceiveData.isRead==0){
            this.httpRequestRead(GlobalCode.username,GlobalCode.token,GlobalCode.studentID);
        }
        // The reply list is always requested; the progress dialog shown next stays up until this
        // response arrives or any string request fails.
        this.httpRequestReplyList(GlobalCode.username,GlobalCode.token,GlobalCode.studentID,""+mReceiveData.homeworkId);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();

    GlobalCode.print("HomeworkContentListActivity onCreate");
    }

    /**
     * Starts the list with one entry on side 1, built from the homework's own time, text and
     * images.
     */
    private void initData(){
        List<HomeworkContentData> data = new ArrayList<>();
        mContentAdapter = new ContentAdapter(this,data);
        mListView.setAdapter(mContentAdapter);

        this.createConversation(1,mReceiveData.createTime,mReceiveData.content,mReceiveData.images);
        mContentAdapter.notifyDataSetChanged();
    }

    /**
     * Appends one conversation entry to the adapter data; RIGHTorLEFT is passed unchanged to
     * HomeworkContentData. images is a comma-separated list of URLs, e.g. "a.jpg,b.jpg" gives two
     * MediaData entries, while null or empty gives an entry with no images. Callers must call
     * notifyDataSetChanged afterwards.
     */
    private void createConversation(int RIGHTorLEFT,String time,String text,String images){
        List<MediaData> list = new ArrayList<>();
        if(images!=null && !images.isEmpty()) {
            String[] array = images.split(",");
            for (int i = 0; i < array.length; i++) {
                // Each image gets its own request object so the bitmap callbacks can find the
                // matching MediaData by sender identity.
                MyHttpRequest httpRequest = new MyHttpRequest(this);
                MediaData mediaData = new MediaData(array[i], httpRequest);

                list.add(mediaData);
            }

            // The cache lookup runs before the download loop, so images already on disk are set to
            // status 2 and are skipped below.
            this.loadCache(list);
            // status 0: not loaded yet, 1: download in progress
            for (int i = 0; i < list.size(); i++) {
                MediaData mediaData = list.get(i);
                if (mediaData.mStatus == 0) {
                    mediaData.mStatus = 1;
                    mediaData.mHttpRequest.requestBitmap(mediaData.mDownloadUrl);
                }
            }
        }

        HomeworkContentData contentData = new HomeworkContentData(RIGHTorLEFT,time,text,list);
        mContentAdapter.mData.add(contentData);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalCode.print("~ HomeworkContentListActivity onDestroy");
        mProgressDialog.dismiss();

        // Both string requests are cancelled so that no response is handled after the activity is
        // destroyed.
        mHttpRequestRead.requestCancel();
        mHttpRequestReply.requestCancel();

        // Holds the same lock as the bitmap callbacks, so a download result cannot be handled
        // while the lists are being cleared; only images still in status 1 have a request to
        // cancel.
        synchronized (mContentAdapter.mData){
            for(int i=0;i<mContentAdapter.mData.size();i++){
                HomeworkContentData contentData = mContentAdapter.mData.get(i);
                for(int j=0;j<contentData.mImageList.size();j++){
                    MediaData mediaData = contentData.mImageList.get(j);
                    if(mediaData.mStatus== 1){
                        mediaData.mHttpRequest.requestCancel();
                    }
                }
                contentData.mImageList.clear();
            }
            mContentAdapter.mData.clear();
        }
    }

    @Override
    public void goBack(){
        // Returns to the screen chosen by mGoBackActivity and reports mResult; the reorder flag
        // brings an existing instance of that screen forward instead of starting a new one.
        Intent intent = null;
        if(mGoBackActivity==0){
            intent = new Intent(this, HomeworkActivity.class);
        }else if(mGoBackActivity==1){
            intent = new Intent(this, HomeworkListActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(mResult,intent);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Tells the server that this student's homework, identified by studentHomeworkId, was read;
     * parserRead handles the outcome.
     */
    private void httpRequestRead(String username,String token,String studentID){
        List<MyHttpParameters> params = new ArrayList<>();
        params.add(new MyHttpParameters("token",token));
        params.add(new MyHttpParameters("studentId",studentID));
        params.add(new MyHttpParameters("id", ""+mReceiveData.studentHomeworkId));

        mHttpRequestRead.requestString(Connection.kURL_HOMEWORK_UPDATE+MyHttpParameters.parameterstoString(params));
    }

    /**
     * Requests the replies for homeworkID; the response goes to parserReplyList and also dismisses
     * the progress dialog.
     */
    private void httpRequestReplyList(String username,String token,String studentID,String homeworkID){
        List<MyHttpParameters> params = new ArrayList<>();
        params.add(new MyHttpParameters("token",token));
        params.add(new MyHttpParameters("studentId",studentID));
        params.add(new MyHttpParameters("homeworkId", homeworkID));

        mHttpRequestReply.requestString(Connection.kURL_HOMEWORK_REPLY_LIST+MyHttpParameters.parameterstoString(params));
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest sender, String str){
        // Both string requests share this callback, so the sender decides the parser; the read
        // response leaves the progress dialog alone because the dialog waits only for the reply
        // list.
        if(mHttpRequestRead.equals(sender)){
            this.parserRead(str);
        }else if(mHttpRequestReply.equals(sender)) {
            mProgressDialog.cancel();
            mProgressDialog.hide();
            this.parserReplyList(str);
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest sender){
        // Any failed string request ends the loading dialog, and the list keeps whatever it
        // already shows.
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    /**
     * An "error" value of 0 sets mResult to -1, which equals RESULT_OK, so the caller learns the
     * read state changed; any other code or malformed JSON leaves it unchanged.
     */
    private void parserRead(String string){
        try {
            JSONObject jsonObject = new JSONObject(string);
            int code = jsonObject.getInt("error");
            if(code==0) {
                mResult = -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first element of the top-level "data" array is used; its own "data" array holds the
     * replies. Each reply is flattened into a map of string values keyed by its JSON keys.
     */
    private void parserReplyList(String string){
        try {
            JSONObject jsonObject = mJsonParser.error(string);
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if(jsonArray.length()>0) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(0);

                    List<Map<String, String>> list = new ArrayList<>();
                    JSONArray jsonArray1 = jsonObject1.getJSONArray("data");

                    for (int i = 0; i < jsonArray1.length(); i++) {
                        JSONObject json = jsonArray1.getJSONObject(i);

                        Map<String, String> map = new HashMap<>();
                        Iterator iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            String value = GlobalCode.jsonGetString(json, key, null);
                            map.put(key, value);
                        }
                        list.add(map);
                    }
                    // Replies are appended from the last array element to the first, so the
                    // server's last entry appears right after the homework entry. Type 0 goes on
                    // side 0, type 1 on side 1, and any other type adds nothing.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        Map<String, String> map = list.get(i);

                        int type = Integer.parseInt(map.get("type"));
                        String images = map.get("images");
                        String content = map.get("content");
                        String createTime = map.get("createTime");

                        if (type == 0) {
                            this.createConversation(0, createTime, content, images);
                        } else if (type == 1) {
                            this.createConversation(1, createTime, content, images);
                        }
                    }

                    mContentAdapter.notifyDataSetChanged();
                    // Scrolls to the newest entry; with the homework plus three replies the count
                    // is 4, so row 3 is selected.
                    mListView.setSelection(mContentAdapter.getCount() - 1);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBitmapFinishLoading(MyHttpRequest sender, Bitmap bitmap){
        super.onBitmapFinishLoading(sender,bitmap);

        synchronized (mContentAdapter.mData) {
            MediaData mediaData = null;
            for (int i = 0; i < mContentAdapter.mData.size(); i++) {
                HomeworkContentData contentData = mContentAdapter.mData.get(i);
                for (int j = 0; j < contentData.mImageList.size(); j++) {
                    MediaData md = contentData.mImageList.get(j);
                    if (sender.equals(md.mHttpRequest)) {
                        mediaData = md;
                        break;
                    }
                }
                if (mediaData != null) {
                    break;
                }
            }

            File file = null;
            if (mediaData != null) {
                // The file name is the last path segment, e.g. ".../a/pic.jpg" gives "pic.jpg";
                // loadCache uses the same rule, which is how later visits find the saved file.
                String[] array = mediaData.mDownloadUrl.split("/");
                if (array.length > 0) {
                    String fileName = array[array.length - 1];
                    File dir = null;
                    try {
                        // Uses the same directory choice as loadCache: the external cache when
                        // storage is mounted or not removable, otherwise the internal cache.
                        // Writing and lookup must agree, or cached files are never found.
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                                !Environment.isExternalStorageRemovable()) {
                            dir = getExternalCacheDir();
                        } else {
                            dir = getCacheDir();
                        }
                        File dirf = new File(dir + "/images");
                        // The images folder is created on first use; until it exists, loadCache
                        // reuses nothing.
                        if (!dirf.exists()) {
                            dirf.mkdirs();
                        }
                        file = new File(dir + "/images", fileName);

                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // status 2: cached and ready, 4: failed
                    if(file!=null){
                        // The thumbnail is made from the full bitmap, so this must run before the
                        // bitmap is recycled below.
                        Uri thumbnailUri = this.createThumbnail(dir,bitmap,fileName);
                        mediaData.mThumbnailUri = thumbnailUri;
                        mediaData.mStatus = 2;
                        mediaData.mCacheFile = file;
                    }else{
                        mediaData.mStatus = 4;
                    }
                } else {
                    mediaData.mStatus = 4;
                }
            }

            // The bitmap is recycled whether or not a matching entry was found; it is not used
            // again here.
            bitmap.recycle();
            mContentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBitmapFailWithError(MyHttpRequest sender){
        super.onBitmapFailWithError(sender);

        synchronized (mContentAdapter.mData) {

            MediaData mediaData = null;
            for (int i = 0; i < mContentAdapter.mData.size(); i++) {
                HomeworkContentData contentData = mContentAdapter.mData.get(i);
                for (int j = 0; j < contentData.mImageList.size(); j++) {
                    MediaData md = contentData.mImageList.get(j);
                    if (sender.equals(md.mHttpRequest)) {
                        mediaData = md;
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

            mContentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks entries still in status 0 as cached (status 2) when the images cache folder holds a
     * file named like the URL's last segment. Nothing changes if that folder does not yet exist.
     */
    private void loadCache(List<MediaData> list){
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            dir = getExternalCacheDir();
        } else {
            dir = getCacheDir();
        }

        File imageDir = null;
        for (File f : dir.listFiles()) {
            if (f.isDirectory() && f.getName().equals("images")) {
                imageDir = f;
                break;
            }
        }

        // reuse images already downloaded into the cache
        if (imageDir != null) {
            for (int i = 0; i < list.size(); i++) {
                MediaData mediaData = list.get(i);
                if (mediaData.mStatus == 0) {
                    String[] array = mediaData.mDownloadUrl.split("/");
                    if (array.length > 0) {
                        String fileName = array[array.length - 1];
                        for (File f : imageDir.listFiles()) {
                            if (fileName.equals(f.getName())) {
                                Uri thumbnailUri = this.getThumbnail(imageDir, f);
                                // No thumbnail could be made from the cached file, so the entry
                                // stays at status 0 and is downloaded again.
                                if (thumbnailUri == null) {
                                    break;
                                }
                                mediaData.mThumbnailUri = thumbnailUri;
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
     * Scales the bitmap so its longer edge becomes 50 pixels and writes it as "thumbnail_" plus
     * fileName beside the full image. Example: 200x400 gives r1 0.25 and r2 0.125, so the height
     * is used, the scale is 0.125 and the thumbnail is 25x50. Images with a longer edge under 50
     * are enlarged.
     */
    private Uri createThumbnail(File src,Bitmap bitmap,String fileName){

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float edgeLendth = 50;
        double r1 = edgeLendth / (double)width;
        double r2 = edgeLendth / (double)height;

        float variable = (float) (r1 > r2 ? height : width);
        float scaleWH = edgeLendth/variable;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleWH, scaleWH);
        // createBitmap applies the matrix to the whole source image, and filter true smooths the
        // scaling.
        Bitmap dst = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File file = new File(src+"/images","thumbnail_"+fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            dst.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(dst!=null){
                dst.recycle();
            }
        }
        // The Uri is built from the file path alone, whatever the outcome of the write.
        return Uri.fromFile(file);
    }

    /**
     * src is the images folder. Returns the existing thumbnail file if one is there; otherwise
     * decodes a downsampled copy of file and saves it under the thumbnail name. Returns null only
     * when that decode yields no bitmap.
     */
    private Uri getThumbnail(File src,File file){

        String name= "thumbnail_"+file.getName();
        File dst = null;
        for(File f : src.listFiles()){
            if(name.equals(f.getName())){
                dst = f;
                break;
            }
        }
        if(dst==null){
            Bitmap bitmap = this.createThumbnailBitmap(file);
            if(bitmap==null){
                return null;
            }
            dst = new File(src,name);
            try {
                FileOutputStream out = new FileOutputStream(dst);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
                out.close();
            }catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(bitmap !=null){
                    bitmap.recycle();
                }
            }
        }
        return Uri.fromFile(dst);
    }

    /**
     * Decodes the image in two passes: first only the bounds, then the pixels with a sample size
     * that brings the shorter edge near 50. Example: 400x1000 gives 8 and 20, the minimum is 8, so
     * decoding yields about 50x125. Images under 50 pixels give 0, which the decoder treats as 1
     * (full size). Returns null on a read failure.
     */
    private Bitmap createThumbnailBitmap(File file){

        Bitmap dst = null;
        int sampleSize = 0;
        Uri uri = Uri.fromFile(file);

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream inputStream = this.getContentResolver().openInputStream(uri);
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated; the stream is reopened afterwards because this pass consumed it.
            BitmapFactory.decodeStream(inputStream,null,options);
            inputStream.close();

            int outWidth = options.outWidth;
            int outHeight = options.outHeight;

            int temp_w = outWidth/50;
            int temp_h = outHeight/50;

            sampleSize = Math.min(temp_w,temp_h);

            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            inputStream = this.getContentResolver().openInputStream(uri);
            dst = BitmapFactory.decodeStream(inputStream,null,options);
            inputStream.close();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dst;
    }

    @Override
    public void onClick(View v) {
        // Opens the reply screen for this homework with request code 0, which onActivityResult
        // checks.
        Intent intent = new Intent(this, HomeworkReplyActivity.class);
        intent.putExtra("homeworkId", mReceiveData.homeworkId);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode , Intent data){
        GlobalCode.print("onActivityResult:"+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // After a successful reply the list is rebuilt from scratch: the homework entry
                // first, then a fresh reply-list request shown behind the progress dialog.
                if(resultCode == RESULT_OK){
                    mContentAdapter.mData.clear();
                    this.createConversation(1,mReceiveData.createTime,mReceiveData.content,mReceiveData.images);
                    mContentAdapter.notifyDataSetChanged();
                    this.httpRequestReplyList(GlobalCode.username,GlobalCode.token,GlobalCode.studentID,""+mReceiveData.homeworkId);
                    mProgressDialog.setMessage("加载中...");
                    mProgressDialog.show();
                }
                break;
        }
    }

    /**
     * Opens the image browser at index only when no image of this entry is still pending (status 0
     * or 1), no browser is already shown, and the tapped image is cached (status 2); otherwise the
     * tap is ignored. Failed images do not block the others.
     */
    public void onImageClick(HomeworkContentData contentData,int index){

        synchronized (mContentAdapter.mData) {
            boolean bool = true;
            for (int i = 0; i < contentData.mImageList.size(); i++) {
                MediaData mediaData = contentData.mImageList.get(i);
                if (mediaData.mStatus == 0 || mediaData.mStatus == 1) {
                    bool = false;
                    break;
                }
            }
            if (bool == true) {
                if (getSupportFragmentManager().findFragmentByTag("MediaBrowserDialog") == null) {
                    MediaData mediaData = contentData.mImageList.get(index);
                    if (mediaData.mStatus == 2) {
                        FragmentManager manager = getSupportFragmentManager();
                        mMediaBrowserDialog.setList(this, contentData.mImageList, index);
                        mMediaBrowserDialog.show(manager, "MediaBrowserDialog");
                    }
                }
            }
        }
    }
}
