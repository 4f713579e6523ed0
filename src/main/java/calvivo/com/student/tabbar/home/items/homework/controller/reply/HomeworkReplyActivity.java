/*
 * Lets a student write a text reply to a homework item, attach up to five photos from a gallery
 * dialog, the system picker or the camera, and submit it. Attached photos live in mMediaList as
 * ReplyMediaData entries, and an add tile of type 0 sits at the end while there is room. Each
 * photo is copied in the background by a FileFormUri, whose callbacks mark the entry loaded and
 * build a thumbnail. Submitting first asks the server for one upload signature per photo, then
 * uploads each cached file with MyUpload, and only after the last upload finishes without failure
 * posts the text and image URLs. A successful reply finishes the activity with RESULT_OK.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.reply;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.MyUpload;
import code.common.controller.MyUploadCallback;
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
import calvivo.com.student.tabbar.home.items.homework.controller.content.HomeworkContentListActivity;
import calvivo.com.student.tabbar.home.items.homework.controller.content.MediaBrowserDialog;
import calvivo.com.student.tabbar.home.items.homework.model.reply.ReplyMediaData;
import calvivo.com.student.tabbar.home.items.homework.view.MediaGridView;
import calvivo.com.student.tabbar.home.items.homework.view.reply.ReplyMediaAdapter;
import code.common.model.Connection;

/**
 * 回复
 */
public class HomeworkReplyActivity extends MyAppCompatActivity implements TextWatcher,
        AdapterView.OnItemClickListener,
        MediaPopupCallBack, FileFormUriCallback, MyUploadCallback,
        GalleryDialogCallback {
    /**
     * Maximum reply length in characters, enforced in afterTextChanged; the counter label text
     * "/200" is written separately and must be kept in step by hand.
     */
    private static final int MAX_NUM = 200;
    /**
     * Cap on the total number of entries in mMediaList, add tile included; once five photos are
     * present the add tile is dropped, so five photos is the real limit.
     */
    private static final int MAX_MEDIA_NUM = 5;

    /**
     * Homework the reply belongs to; sent as the homeworkId parameter of the reply request.
     */
    private String mHomeworkId;

    private LinearLayout mLinearLayout;
    private EditText mEditText;
    private TextView mTextView_length;
    private MediaGridView mGridView;
    private TextView mTextView_media_length;

    /**
     * Absolute path of the file the camera was told to write to, set by createImageFile and read
     * back in onActivityResult.
     */
    private String mCurrentPhotoPath;

    /**
     * Photos in display order followed by at most one type-0 add tile at the end; every insert
     * goes at size()-1 so the tile stays last. Also used as the lock for all media changes.
     */
    protected List mMediaList; // <ReplyMediaData>
    protected ReplyMediaAdapter mMediaAdapter;
    protected MediaPopupDialog mMediaPopupDialog;
    protected MediaBrowserDialog mMediaBrowserDialog;
    protected GalleryDialog mGalleryDialog;

    private MyHttpRequest mHttpRequestSubmit;
    private MyHttpRequest mHttpRequestGetSign;
    private ProgressDialog mProgressDialog;

    /**
     * Uploads still in flight; each upload callback removes its own entry and the one that empties
     * the list decides whether to submit.
     */
    private List mMyUploadList; // <MyUpload>
    /**
     * Set by any failed upload in the current batch and reset before a new batch starts; blocks
     * onSubmit when the batch ends.
     */
    private boolean mUploadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_reply);

        // navigation bar
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarLeft.setClickable(true);
        mNavigationBarTitle.setText("回复");
        mNavigationBarRight.setImageResource(R.mipmap.submit_icon_n);
        mNavigationBarRight.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        // String.valueOf on a missing extra gives the text "null", which is then sent as the
        // homeworkId.
        mHomeworkId = String.valueOf(intent.getSerializableExtra("homeworkId"));

        initView();
        initHttp();

        GlobalCode.print("HomeworkReplyActivity onCreate");
    }

    private void initView() {
        mLinearLayout = findViewById(R.id.linearLayout);
        mEditText = findViewById(R.id.editText);
        mTextView_length = findViewById(R.id.textView_length);
        mGridView = findViewById(R.id.gridView);
        mTextView_media_length = findViewById(R.id.textView_media_length);

        // media
        mMediaList = new ArrayList<ReplyMediaData>();
        // Seeds the grid with the add tile only, so a fresh screen shows one clickable tile and a
        // "0/5" count.
        mMediaList.add(new ReplyMediaData(0, null));
        mMediaAdapter = new ReplyMediaAdapter(this, mMediaList);
        mGridView.setAdapter(mMediaAdapter);

        mMyUploadList = new ArrayList<MyUpload>();

        // set listener
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        mMediaPopupDialog = new MediaPopupDialog();
        mMediaPopupDialog.setCallBack(this);
        mMediaBrowserDialog = new MediaBrowserDialog();
        mGalleryDialog = new GalleryDialog();
        mGalleryDialog.setCallBack(this);

        // text
        mTextView_length.setText(java.lang.String.valueOf("0") + "/200");
        mEditText.addTextChangedListener(this);

        // grid view
        mGridView.setOnItemClickListener(this);
        // length
        mTextView_media_length.setText(java.lang.String.valueOf("0") + "/5");
    }

    private void initHttp() {
        mHttpRequestSubmit = new MyHttpRequest(this);
        mHttpRequestGetSign = new MyHttpRequest(this);
        // Both the signature request and the reply request go out as POST, with their parameters
        // appended to the URL string.
        mHttpRequestSubmit.mRequestMethod = "POST";
        mHttpRequestGetSign.mRequestMethod = "POST";

        mProgressDialog = GlobalCode.newProgressDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ HomeworkReplyActivity onDestroy");
        // The dialog may still be showing if the activity is closed while a request or upload is
        // running.
        mProgressDialog.dismiss();
        // cancel uri
        for (Object o : mMediaList) {
            ReplyMediaData mediaData = (ReplyMediaData) o;
            // Only photos still being copied (status other than 2) have a running FileFormUri
            // worth cancelling; loaded ones are left alone.
            if (mediaData.mType == 1) {
                if (mediaData.mFileFormUri != null && mediaData.mStatus != 2) {
                    mediaData.mFileFormUri.cancel(true);
                }
            }
        }
        mMediaList.clear();
        // Deletes the camera photos kept in the upload cache folder; runs after the list is
        // cleared.
        clearAllCache();
    }

    @Override
    public void goBack() {
        // Intent
        Intent intent = new Intent(this, HomeworkContentListActivity.class);
        // RESULT_CANCELED tells the list screen that nothing was posted, unlike gotoRecord which
        // returns RESULT_OK.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void navigationBarRight() {
        hideKeyboard();

        // The lock covers only building and showing the dialog; the positive-button callback runs
        // later on the UI thread outside it.
        synchronized (mMediaList) {
            // submit
            if (mEditText.length() > 0) {
                // check
                for (int i = 0; i < mMediaList.size(); i++) {
                    // Submission is refused while any photo has not reached status 2, because its
                    // mCacheFile is needed for the upload.
                    ReplyMediaData mediaData = (ReplyMediaData) mMediaList.get(i);
                    if (mediaData.mType == 1) {
                        if (mediaData.mStatus != 2) {
                            GlobalCode.alert(this, "提示", "照片未加载！");
                            return;
                        }
                    }
                }

                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("确认提交？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // get sign
                                int count = 0;
                                // The photo count is sent to the server so it returns the same
                                // number of file names and signatures.
                                for (int i = 0; i < mMediaList.size(); i++) {
                                    ReplyMediaData mediaData = (ReplyMediaData) mMediaList.get(i);
                                    if (mediaData.mType == 1) {
                                        count++;
                                    }
                                }
                                // With photos, the flow continues in parserGetSign and then the
                                // upload callbacks; with none, the reply is posted at once with no
                                // images parameter.
                                if (count > 0) {
                                    httpRequestGetSign(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, count);

                                    mProgressDialog.setMessage("加载中...");
                                    mProgressDialog.show();
                                } else {
                                    onSubmit();
                                }
                            }
                        })
                        .setCancelable(false)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                                // Returning true consumes Back and Search so, together with
                                // setCancelable(false), only the two buttons close the dialog.
                                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
                            }
                        })
                        .create();
                alertDialog.show();
            } else {
                GlobalCode.alert(this, "提示", "请输入回复内容！");
            }
        }
    }

    protected void onSubmit() {
        // http
        final String content = Uri.encode(mEditText.getText().toString());

        // Collects mImageUrl of every photo in list order; these URLs are filled in by
        // parserGetSign as uploads start.
        List list = new ArrayList();
        for (int i = 0; i < mMediaList.size(); i++) {
            ReplyMediaData mediaData = (ReplyMediaData) mMediaList.get(i);
            if (mediaData.mType == 1) {
                list.add(mediaData.mImageUrl);
            }
        }
        // Stays null with no photos, which makes httpRequestReply leave the images parameter out
        // entirely; with two photos it becomes "url1,url2".
        String images = null;
        if (list.size() > 0) {
            images = TextUtils.join(",", list);
        }

        httpRequestReply(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, content, images);

        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Deleting inside afterTextChanged fires the watcher again; the second pass finds 200
        // characters and stops. Pasting 230 characters leaves the first 200 and shows "200/200".
        if (s.length() > MAX_NUM) {
            s.delete(MAX_NUM, s.length());
        }
        mTextView_length.setText(java.lang.String.valueOf(s.length()) + "/200");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        synchronized (mMediaList) {
            // Position indexes the adapter's data, which is built from mMediaList, so the last
            // position is the add tile while there is room.
            ReplyMediaData mediaData = (ReplyMediaData) mMediaAdapter.mData.get(position);
            if (mediaData.mType == 0) {
                // The tag lookup stops a fast double tap from showing the same dialog fragment
                // twice.
                if (getSupportFragmentManager().findFragmentByTag("MediaPopupDialog") == null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    mMediaPopupDialog.show(fragmentManager, "MediaPopupDialog");
                }
            } else if (mediaData.mType == 1) {
                // Taps on photos still loading (status 1) or failed (status 4) are ignored; only
                // loaded ones open the browser at the tapped index.
                if (mediaData.mStatus == 2) {
                    if (getSupportFragmentManager().findFragmentByTag("MediaBrowserDialog") == null) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        mMediaBrowserDialog.setList(this, mMediaList, position);
                        mMediaBrowserDialog.show(fragmentManager, "MediaBrowserDialog");
                    }
                }
            }
        }
    }

    // MediaPopupCallBack
    @Override
    public void onMediaPopupClickItem(MediaPopupDialog dialog, int type) {
        // The popup is dismissed in every case, including when a permission prompt is shown first;
        // the permission result resumes the flow.
        if (type == MediaPopupDialog.TYPE_ALBUM) {
            pickPhoto();
        } else if (type == MediaPopupDialog.TYPE_CAMERA) {
            takeCamera();
        }
        mMediaPopupDialog.dismiss();
    }

    private void pickPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
                // The popup type doubles as the permission request code so
                // onRequestPermissionsResult can tell which action to resume.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MediaPopupDialog.TYPE_ALBUM);
            } else {
                pickPhoto2();
            }
        } else {
            pickPhoto2();
        }
    }

    private void takeCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MediaPopupDialog.TYPE_CAMERA);
            } else {
                takeCamera2();
            }
        } else {
            takeCamera2();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because each request asks for a single permission; a
        // denial silently ends the flow.
        boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case MediaPopupDialog.TYPE_ALBUM:
                if (isGranted) {
                    pickPhoto2();
                }
                break;
            case MediaPopupDialog.TYPE_CAMERA:
                if (isGranted) {
                    takeCamera2();
                }
                break;
        }
    }

    private void pickPhoto2() {
        if (getSupportFragmentManager().findFragmentByTag("GalleryDialog") == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mGalleryDialog.show(fragmentManager, "GalleryDialog");
        }
    }

    private void takeCamera2() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without any camera nothing is launched and no feedback is shown.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                if (photoFile != null) {
                    Uri uri = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(this, "calvivo.com.student.fileprovider", photoFile);
                    } else {
                        uri = Uri.fromFile(photoFile);
                    }
                    if (uri != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The capture intent is launched even when creating the file failed; then EXTRA_OUTPUT
            // is not set.
            startActivityForResult(intent, MediaPopupDialog.TYPE_CAMERA);
        }
    }

    // GalleryDialogCallback
    @Override
    public void onGalleryDialogOK(GalleryDialog dialog, List list) {
        List listPath = new ArrayList();
        for (Object o : list) {
            String s = (String) o;
            // Copies each selected path into a new list of Strings before the media list is
            // locked.
            listPath.add(String.format("%s", s));
        }

        synchronized (mMediaList) {
            for (int i = 0; i < listPath.size(); i++) {
                String path = (String) listPath.get(i);
                // create fileFormUri
                Uri uri = Uri.fromFile(new File(path));
                FileFormUri fileFormUri = new FileFormUri(this, this);
                fileFormUri.get(uri);

                ReplyMediaData mediaData = new ReplyMediaData(1, fileFormUri);
                mediaData.mStatus = 1;
                // Inserting at size()-1 places the photo just before the add tile and starts its
                // background copy with status 1.
                mMediaList.add(mMediaList.size() - 1, mediaData);

                // Example: with 4 photos plus the tile the size is 5; the fifth photo makes it 6,
                // so the tile at the end is removed and the loop stops, dropping any further
                // selections.
                if (mMediaList.size() > MAX_MEDIA_NUM) {
                    mMediaList.remove(mMediaList.size() - 1);
                    break;
                }
            }

            // Counts everything but the add tile, i.e. photos in any status, for the "n/5" label.
            int num = 0;
            for (Object o : mMediaList) {
                ReplyMediaData mediaData = (ReplyMediaData) o;
                if (mediaData.mType != 0) {
                    num++;
                }
            }
            mTextView_media_length.setText(java.lang.String.valueOf(num) + "/5");

            mMediaAdapter.notifyDataSetChanged();
        }

        mGalleryDialog.dismiss();
    }

    private File createImageFile() throws IOException {
        String state = Environment.getExternalStorageState();
        File cacheDir = null;
        // Falls back to internal cache only when external storage is both unmounted and removable;
        // otherwise external cache is used, which can be null.
        if (!Environment.MEDIA_MOUNTED.equals(state) && Environment.isExternalStorageRemovable()) { // state == false && isRemovable == true
            cacheDir = getCacheDir(); // /data/data/packageName/cache
        } else {
            cacheDir = getExternalCacheDir(); // [external]/Android/data/packageName/cache
        }

        File folder = new File(cacheDir + "/" + "upload");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // A millisecond timestamp keeps successive camera shots in the shared upload folder from
        // overwriting each other.
        File file = new File(cacheDir + "/" + "upload", "CAMERA" + "_" + System.currentTimeMillis() + ".jpg");
        mCurrentPhotoPath = file.getAbsolutePath();
        return file;
    }

    // onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or camera leaves mCurrentPhotoPath as is and adds nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == MediaPopupDialog.TYPE_ALBUM) { // album
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    synchronized (mMediaList) {
                        // create fileFormUri
                        FileFormUri fileFormUri = new FileFormUri(this, this);
                        fileFormUri.get(uri);

                        ReplyMediaData mediaData = new ReplyMediaData(1, fileFormUri);
                        mediaData.mStatus = 1;
                        // Same insert-before-tile and cap-at-five rule as onGalleryDialogOK, for a
                        // single picked image.
                        mMediaList.add(mMediaList.size() - 1, mediaData);
                        if (mMediaList.size() > MAX_MEDIA_NUM) {
                            mMediaList.remove(mMediaList.size() - 1);
                        }
                        int num = 0;
                        for (Object o : mMediaList) {
                            ReplyMediaData mediaData2 = (ReplyMediaData) o;
                            if (mediaData2.mType != 0) {
                                num++;
                            }
                        }
                        mTextView_media_length.setText(java.lang.String.valueOf(num) + "/5");
                        mMediaAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == MediaPopupDialog.TYPE_CAMERA && mCurrentPhotoPath != null) { // camera
                Uri uri = Uri.fromFile(new File(mCurrentPhotoPath));
                synchronized (mMediaList) {
                    // create fileFormUri
                    FileFormUri fileFormUri = new FileFormUri(this, this);
                    fileFormUri.get(uri);

                    ReplyMediaData mediaData = new ReplyMediaData(1, fileFormUri);
                    mediaData.mStatus = 1;
                    mMediaList.add(mMediaList.size() - 1, mediaData);
                    if (mMediaList.size() > MAX_MEDIA_NUM) {
                        mMediaList.remove(mMediaList.size() - 1);
                    }
                    int num = 0;
                    for (Object o : mMediaList) {
                        ReplyMediaData mediaData2 = (ReplyMediaData) o;
                        if (mediaData2.mType != 0) {
                            num++;
                        }
                    }
                    mTextView_media_length.setText(java.lang.String.valueOf(num) + "/5");
                    mMediaAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // FileFormUriCallback
    @Override
    public void onFileFormUriFinishLoading(FileFormUri fileFormUri, File cacheFile) {
        synchronized (mMediaList) {
            for (int i = 0; i < mMediaList.size(); i++) {
                ReplyMediaData mediaData = (ReplyMediaData) mMediaList.get(i);
                if (mediaData.mType == 1) {
                    // Matching is by FileFormUri identity; a callback for a photo already removed
                    // finds no entry and only refreshes the grid.
                    if (mediaData.mFileFormUri.equals(fileFormUri)) {
                        // Status 2 is what navigationBarRight and onItemClick require before a
                        // photo can be submitted or browsed.
                        mediaData.mStatus = 2;
                        mediaData.mCacheFile = cacheFile;
                        // The thumbnail is written beside the cached copy and used for the grid
                        // cell.
                        mediaData.mThumbnailUri = createThumbnail(cacheFile);
                        break;
                    }
                }
            }
            mMediaAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFileFormUriFailWithError(FileFormUri fileFormUri) {
        synchronized (mMediaList) {
            for (int i = 0; i < mMediaList.size(); i++) {
                ReplyMediaData mediaData = (ReplyMediaData) mMediaList.get(i);
                if (mediaData.mType == 1) {
                    if (mediaData.mFileFormUri.equals(fileFormUri)) {
                        // Status 4 keeps the failed photo in the list, and navigationBarRight
                        // refuses to submit while it is there; the user has to remove it.
                        mediaData.mStatus = 4;
                        break;
                    }
                }
            }
            mMediaAdapter.notifyDataSetChanged();
        }
    }

    private Uri createThumbnail(File file) {
        // Example: cache file "CAMERA_123.jpg" gets the thumbnail "thumbnail_CAMERA_123.jpg" in
        // the same folder.
        String thumbnailName = "thumbnail" + "_" + file.getName();
        Bitmap thumbnailBitmap = createThumbnailBitmap(file);
        File thumbnailPath = new File(file.getParentFile(), thumbnailName);
        try {
            FileOutputStream out = new FileOutputStream(thumbnailPath);
            if (thumbnailBitmap != null) {
                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (thumbnailBitmap != null) {
                thumbnailBitmap.recycle();
            }
        }
        // The URI is returned even if the bitmap was null or writing failed, so it may point to an
        // empty or missing file.
        return Uri.fromFile(thumbnailPath);
    }

    private Bitmap createThumbnailBitmap(File file) {
        Uri uri = Uri.fromFile(file);
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A first decode with inJustDecodeBounds reads only the image size, so no full-size
            // bitmap is allocated.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int width = options.outWidth;
            int height = options.outHeight;
            // Targets about 50 pixels on the shorter scaled side: a 4000x3000 image gives min(80,
            // 60) = 60. Images under 100 pixels on a side give 0 or 1, which decodes at full size.
            options.inSampleSize = Math.min(width / 50, height / 50);
            options.inJustDecodeBounds = false;

            in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void onRemoveMediaAlertDialog(final ReplyMediaData mediaData) {
        synchronized (mMediaList) {
            // Asks for confirmation before a photo is removed; the actual removal happens in
            // onRemoveMedia when the positive button is pressed.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("确认删除？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The entry captured when the dialog was built is removed, even if the
                            // list changed since.
                            onRemoveMedia(mediaData);
                        }
                    })
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    private void onRemoveMedia(ReplyMediaData mediaData) {
        synchronized (mMediaList) {
            // Removal is by object identity, so the add tile is only removed if that exact entry
            // was passed.
            mMediaList.remove(mediaData);
            if (mediaData.mType == 1) {
                // A photo still being copied has its FileFormUri cancelled so its callback never
                // fires for a removed entry.
                if (mediaData.mFileFormUri != null && mediaData.mStatus != 2) {
                    mediaData.mFileFormUri.cancel(true);
                }
            }
            // type == 0
            int n0 = 0;
            int n1 = 0;
            for (Object o : mMediaList) {
                ReplyMediaData media = (ReplyMediaData) o;
                if (media.mType == 0) {
                    n0++;
                } else {
                    n1++;
                }
            }
            // Restores the add tile after the list was full. Example: 5 photos and no tile, remove
            // one, n0 = 0 and n1 = 4, so a tile is appended at the end.
            if (n0 == 0 && n1 < 5) {
                mMediaList.add(new ReplyMediaData(0, null));
            }
            // length
            int num = 0;
            for (Object o : mMediaList) {
                ReplyMediaData mediaData2 = (ReplyMediaData) o;
                if (mediaData2.mType != 0) {
                    num++;
                }
            }
            mTextView_media_length.setText(java.lang.String.valueOf(num) + "/5");
            mMediaAdapter.notifyDataSetChanged();
        }
    }

    private void clearAllCache() {
        String state = Environment.getExternalStorageState();
        File cacheDir = null;
        if (!Environment.MEDIA_MOUNTED.equals(state) && Environment.isExternalStorageRemovable()) { // state == false && isRemovable == true
            cacheDir = getCacheDir(); // /data/data/packageName/cache
        } else {
            cacheDir = getExternalCacheDir(); // [external]/Android/data/packageName/cache
        }

        // Uses the same directory choice as createImageFile, so it reaches the folder where camera
        // photos were written.
        if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
            for (File item : cacheDir.listFiles()) {
                if (item.isDirectory()) {
                    if (item.getName().equals("upload")) {
                        // Deletes only files directly in the upload folder; the folder itself
                        // stays.
                        File files[] = item.listFiles();
                        for (File f : files) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    private void httpRequestGetSign(final String username, final String token, final String studentId,
                                    final int count) {
        // The username argument is not sent; only token, studentId and the requested number of
        // signatures are.
        List list = new ArrayList();
        list.add(new MyHttpParameters("token", token));
        list.add(new MyHttpParameters("studentId", studentId));
        list.add(new MyHttpParameters("count", "" + String.valueOf(count)));

        // The reply arrives in onStringFinishLoading and is handed to parserGetSign.
        mHttpRequestGetSign.requestString(Connection.kURL_GET_SIGN + MyHttpParameters.parameterstoString(list));
    }

    private void httpRequestReply(final String username, final String token, final String studentId,
                                  final String content, final String images) {
        List list = new ArrayList();
        list.add(new MyHttpParameters("token", token));
        list.add(new MyHttpParameters("studentId", studentId));
        list.add(new MyHttpParameters("homeworkId", mHomeworkId));
        list.add(new MyHttpParameters("content", content));
        // Left out when there are no photos, so the server receives a text-only reply.
        if (images != null) {
            list.add(new MyHttpParameters("images", images));
        }

        mHttpRequestSubmit.requestString(Connection.kURL_HOMEWORK_REPLY_ADD + MyHttpParameters.parameterstoString(list));
    }

    // MyHttpRequestCallback
    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String response) {
        // Both requests share this callback, so the finished request is identified by comparing
        // with the two fields.
        if (httpRequest.equals(mHttpRequestGetSign)) {
            parserGetSign(response);
        } else if (httpRequest.equals(mHttpRequestSubmit)) {
            // For the sign request the dialog stays up, because parserGetSign goes on to show the
            // upload progress.
            mProgressDialog.cancel();
            mProgressDialog.hide();

            parserReply(response);
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest httpRequest) {
        // Either request failing closes the dialog and silently stops the flow.
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    // MyUpload
    @Override
    public void onUploadFinishLoading(MyUpload myUpload, String response) {
        synchronized (mMyUploadList) {
            // Only the upload that empties the list acts, so submission happens once per batch.
            mMyUploadList.remove(myUpload);
            if (mMyUploadList.size() == 0) { // last
                mProgressDialog.cancel();
                mProgressDialog.hide();

                // Any failed upload in the batch set mUploadFailed, so the reply is not posted and
                // the user can press submit again.
                if (!mUploadFailed) {
                    onSubmit();
                }
            }
        }
    }

    @Override
    public void onUploadFailWithError(MyUpload myUpload, String response) {
        synchronized (mMyUploadList) {
            mMyUploadList.remove(myUpload);
            mUploadFailed = true;
            // A failed upload is removed from the list and marked, so no submit follows. When no
            // uploads remain, the dialog closes.
            if (mMyUploadList.size() == 0) { // last
                mProgressDialog.cancel();
                mProgressDialog.hide();
            }
        }
    }

    private void parserGetSign(final String response) {
        List data = new ArrayList();
        try {
            // A non-null object from the parser is treated as a successful response; the
            // signatures are under data[0] as an array of records.
            JSONObject jsonObject = mJsonParser.error(response);
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // Each record becomes a map of its keys to string values, keeping the server's
                // order so record i matches photo i.
                JSONArray jsonArray2 = jsonArray.getJSONArray(0);
                for (int i = 0; i < jsonArray2.length(); i++) {
                    JSONObject record = jsonArray2.getJSONObject(i);

                    Map map = new HashMap();
                    Iterator iterator = record.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        String value = GlobalCode.jsonGetString(record, key, null);
                        map.put(key, value);
                    }
                    data.add(map);
                }

                // cancel All
                for (int i = 0; i < mMyUploadList.size(); i++) {
                    MyUpload item = (MyUpload) mMyUploadList.get(i);
                    item.cancel(true);
                }
                mMyUploadList.clear();

                List uploadMedia = new ArrayList();
                for (int i = 0; i < mMediaList.size(); i++) {
                    ReplyMediaData mediaData = (ReplyMediaData) mMediaList.get(i);
                    if (mediaData.mType == 1) {
                        uploadMedia.add(mediaData);
                    }
                }

                mMyUploadList.clear();
                mUploadFailed = false;
                // Uploads start only when the server returned exactly one signature per photo;
                // photo order in mMediaList decides which file gets which name.
                if (uploadMedia.size() == data.size()) {
                    String prefix = Connection.kURL_UPDATE_IMAGE;
                    for (int i = 0; i < data.size(); i++) {
                        Map map = (Map) data.get(i);

                        String fileName = GlobalCode.mapToString(map, "fileName", null);
                        String sign = GlobalCode.mapToString(map, "sign", null);

                        // The signature is appended as a query parameter to the upload URL built
                        // from the prefix and the server-given file name.
                        String url = prefix + fileName + "?sign=" + sign;

                        ReplyMediaData mediaData = (ReplyMediaData) uploadMedia.get(i);
                        MyUpload myUpload = new MyUpload(this, this);
                        myUpload.upload(url, mediaData.mCacheFile);
                        mMyUploadList.add(myUpload);
                        // The public address is stored now, so onSubmit can send it once all
                        // uploads report back.
                        mediaData.mImageUrl = Connection.kURL_BROWSE_IMAGE + fileName;
                    }
                }

                // The same dialog switches from loading to uploading text; it is closed by the
                // last upload callback.
                mProgressDialog.setMessage("上载中...");
                mProgressDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parserReply(final String response) {
        try {
            JSONObject jsonObject = mJsonParser.error(response);
            if (jsonObject != null) {
                // On success the activity finishes with RESULT_OK; on an error response nothing
                // happens here.
                gotoRecord();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // go back
    private void gotoRecord() {
        // Intent
        Intent intent = new Intent(this, HomeworkContentListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // RESULT_OK lets the calling list screen tell a posted reply apart from a cancelled one in
        // goBack.
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
