/*
 * Shows a full-screen, swipeable pager of locally cached images and lets the user save a
 * long-pressed image into the device's image collection. A caller first passes media records to
 * setList, which keeps only status-2 records that have a cache file, turns them into file URIs and
 * remembers which page matches the tapped index; onCreateDialog then binds that adapter to the
 * pager. The URI list, the URI waiting for a permission grant and the current page are carried
 * through the saved-state bundle. A storage permission request started from a long press finishes
 * in onRequestPermissionsResult, which saves the adapter's mCurrentUri.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.content;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.homework.model.content.MediaData;

public class MediaBrowserDialog extends DialogFragment {

    private ViewPager mViewPager;
    private MyPagerAdapter mMyPagerAdapter;

    /**
     * Pager position to open at. setList sets it from the caller's index, and it is restored from
     * saved state; otherwise it stays at the first page.
     */
    private int mCustomPage = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.HomeworkBrowserDialog);

        // 隐藏Title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.homework_media_browser_dialog);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        // The dialog rebuilds from the bundle only when no adapter exists, as after the system
        // recreates the fragment. A dialog shown after setList keeps the adapter it was given.
        if (mMyPagerAdapter == null && savedInstanceState != null) {
            List uris = savedInstanceState.getParcelableArrayList("uris");
            if (uris != null) {
                mMyPagerAdapter = new MyPagerAdapter(getActivity(), uris);
                mMyPagerAdapter.mCurrentUri = savedInstanceState.getParcelable("currentUri");
                mCustomPage = savedInstanceState.getInt("customPage");
            }
        }

        mViewPager = (ViewPager) dialog.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mMyPagerAdapter);
        // setCurrentItem must follow setAdapter, because a pager with no adapter has no pages to
        // move to.
        mViewPager.setCurrentItem(mCustomPage);

        ImageView imageViewReturn = (ImageView) dialog.findViewById(R.id.imageViewReturn);
        imageViewReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MediaBrowserDialog.this.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Builds the adapter from MediaData records and must run before the dialog is shown. Example:
     * records 0 to 3 where only 1 and 3 have status 2 and a cache file, with customIndex 3, give
     * two URIs and mCustomPage 1, because page counts only the kept records. If customIndex points
     * at a skipped record, mCustomPage keeps its earlier value.
     */
    public void setList(Context context, List fileList, int customIndex) {

        List list_uri = new ArrayList();

        // only downloaded files with a cache file are shown
        int page = 0;
        for (int i = 0; i < fileList.size(); ++i) {
            MediaData data = (MediaData) fileList.get(i);
            if (data.mStatus == 2) {
                if (data.mCacheFile != null) {
                    list_uri.add(Uri.fromFile(data.mCacheFile));

                    if (i == customIndex)
                        mCustomPage = page;
                    page++;
                }
            }
        }
        mMyPagerAdapter = new MyPagerAdapter(context, list_uri);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMyPagerAdapter != null) {
            // mList only ever holds Uri objects, from setList or from the restored bundle, so it
            // can be copied as a parcelable list.
            outState.putParcelableArrayList("uris", new ArrayList<Uri>(mMyPagerAdapter.mList));
            outState.putParcelable("currentUri", mMyPagerAdapter.mCurrentUri);
        }
        // The pager's live position is preferred so that a page the user swiped to survives
        // recreation; mCustomPage is the fallback before the view exists.
        outState.putInt("customPage", mViewPager != null ? mViewPager.getCurrentItem() : mCustomPage);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        boolean isGranted = false;
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isGranted = true;
            }
        }

        // Request code 0 is the one sent from the long-press save item. The save resumes with the
        // URI stored in mCurrentUri, and only the first grant result is checked because a single
        // permission is requested.
        switch (requestCode) {
            case 0:
                if (isGranted) {
                    mMyPagerAdapter.saveToAlbum(mMyPagerAdapter.mCurrentUri);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each page is a new ImageView built for its position. The view itself serves as the page key,
     * which is why isViewFromObject compares identity and destroyItem casts the key back to a
     * View.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private Context mContext;
        private List mList;

        /**
         * URI waiting for the storage permission. It is written in the long-press handler and read
         * by onRequestPermissionsResult and onSaveInstanceState.
         */
        public Uri mCurrentUri;

        public MyPagerAdapter(Context context, List list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Uri uri = (Uri) mList.get(position);
            final Uri ui = uri;

            ImageView imageView = new ImageView(mContext);
            imageView.setImageURI(uri);
            imageView.setTag(position);

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    builder.setItems(new String[]{"保存图片"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            boolean isAsk = true;
                            // On Android 6.0 and later, a missing WRITE_EXTERNAL_STORAGE grant
                            // turns the save into a runtime request made through the fragment, so
                            // the answer comes back to
                            // MediaBrowserDialog.onRequestPermissionsResult. Older versions, or an
                            // existing grant, save at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // 判断是否有权限
                                if (ContextCompat.checkSelfPermission(mContext,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    isAsk = false;
                                    MediaBrowserDialog.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                    mCurrentUri = ui;
                                }
                            }
                            if (isAsk) {
                                saveToAlbum(ui);
                            }
                        }
                    });
                    builder.show();

                    return false;
                }
            });

            container.addView(imageView);
            return imageView;
        }

        /**
         * Copies the file behind a file URI into MediaStore under a name made from the current
         * time in milliseconds plus .jpg, e.g. 1234567890123.jpg, then shows a centred toast for
         * success or for FileNotFoundException. uri.getPath() is a real file path because the URIs
         * come from Uri.fromFile.
         */
        public void saveToAlbum(Uri uri) {

            String name = System.currentTimeMillis() + ".jpg";

            Toast toast;
            try {
                MediaStore.Images.Media.insertImage(mContext.getContentResolver(),
                        uri.getPath(), name, null);
                toast = Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                toast = Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // The media-scanner broadcast is sent for the source URI whichever way the insert
            // went.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
