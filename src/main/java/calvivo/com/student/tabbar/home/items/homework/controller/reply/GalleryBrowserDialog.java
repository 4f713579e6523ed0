/*
 * Shows gallery images one per page in a full-screen ViewPager, starting at a chosen item, and
 * lets the user mark the current image as selected. setList must be called before show. It
 * supplies the items, the start position and the selection list, all by reference, so toggling a
 * page changes the caller's GalleryData.mIsSelected and its list of paths directly. The two
 * indicator images mirror the current page's selection state. The back key or the return button
 * passes the selection list to the GalleryBrowserCallBack set through setCallBack.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.reply;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.homework.model.reply.GalleryData;

public class GalleryBrowserDialog extends DialogFragment implements DialogInterface.OnKeyListener,
        View.OnClickListener {
    /**
     * Set through setCallBack; both the back key and the return button call it, so it must be set
     * before the dialog is shown.
     */
    private GalleryBrowserCallBack mCallBack = null;

    private ImageView mImageViewReturn;
    private FrameLayout mFrameLayout;
    private ViewPager mViewPager;
    /**
     * Shown when the current page's item is not selected, while mImageViewS is shown when it is;
     * every update makes one visible and the other invisible.
     */
    private ImageView mImageViewN;
    private ImageView mImageViewS;

    private int mPosition;

    /**
     * File paths of selected items, owned by the opener and changed in place here. A path is
     * appended when its item is selected, and its first occurrence is removed when deselected.
     */
    private List mSelectList;

    private MyPagerAdapter mMyPagerAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, setList has not been called and there is nothing to browse: it
        // closes, and the gallery behind it shows.
        if (mMyPagerAdapter == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(),R.style.HomeworkBrowserDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.homework_gallery_browser_dialog);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity= Gravity.BOTTOM;
        wlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        wlp.height = LinearLayout.LayoutParams.MATCH_PARENT;

        window.setAttributes(wlp);
        mImageViewReturn = dialog.findViewById(R.id.imageViewReturn);
        mImageViewReturn.setOnClickListener(this);

        mFrameLayout = dialog.findViewById(R.id.frameLayout);
        mFrameLayout.setOnClickListener(this);

        mImageViewN = dialog.findViewById(R.id.imageView_n);
        mImageViewS = dialog.findViewById(R.id.imageView_s);


        mViewPager = dialog.findViewById(R.id.viewpager);
        // The adapter comes from setList. The start page is set after it so the pager has items to
        // move to, and mPosition must lie within the list.
        mViewPager.setAdapter(mMyPagerAdapter);
        mViewPager.setCurrentItem(mPosition);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //畫面正在捲動中
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            //切換頁面
            @Override
            public void onPageSelected(int position) {
                // Each page change reloads the indicator from that item's mIsSelected, so marks
                // made on other pages show correctly on return.
                GalleryData data = (GalleryData) mMyPagerAdapter.mList.get(position);
                if (data.mIsSelected) {
                    mImageViewN.setVisibility(View.INVISIBLE);
                    mImageViewS.setVisibility(View.VISIBLE);
                } else {
                    mImageViewN.setVisibility(View.VISIBLE);
                    mImageViewS.setVisibility(View.INVISIBLE);
                }
            }

            //滑動狀態改變
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The size check keeps an empty list from throwing here. When there are items, the first
        // page's indicator is set here because the listener only fires on later page changes.
        if (mMyPagerAdapter.mList.size() > 0) {
            GalleryData data = (GalleryData) mMyPagerAdapter.mList.get(mPosition);
            if (data.mIsSelected) {
                mImageViewN.setVisibility(View.INVISIBLE);
                mImageViewS.setVisibility(View.VISIBLE);
            } else {
                mImageViewN.setVisibility(View.VISIBLE);
                mImageViewS.setVisibility(View.INVISIBLE);
            }
        }

        dialog.setOnKeyListener(this);

        return dialog;
    }


    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Returning true for the back key consumes it, so the dialog's default handling does not
        // also cancel it; other keys return false and keep their usual behaviour.
        boolean ok = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                synchronized (mSelectList) {
                    mCallBack.onGalleryBrowserOK(this, mSelectList);
                    dismiss();
                    ok = true;
                }

                break;
        }
        return ok;
    }

    @Override
    public void onClick(View view) {
        if (view.equals(mFrameLayout)) {
            // Locks the item list, which is the same object GalleryDialog locks in onItemClick and
            // onGalleryBrowserOK. A tap on the image area flips the current item's mark and
            // updates the paths to match: selecting /a.jpg appends it, and deselecting it removes
            // the first entry equal to /a.jpg.
            synchronized (mMyPagerAdapter.mList) {
                int position = mViewPager.getCurrentItem();
                GalleryData data = (GalleryData) mMyPagerAdapter.mList.get(position);
                data.mIsSelected = !data.mIsSelected;


                if (data.mIsSelected) {
                    mImageViewN.setVisibility(View.INVISIBLE);
                    mImageViewS.setVisibility(View.VISIBLE);
                } else {
                    mImageViewN.setVisibility(View.VISIBLE);
                    mImageViewS.setVisibility(View.INVISIBLE);
                }


                if (data.mIsSelected == false) {
                    for (int i = 0; i < mSelectList.size(); i++) {
                        String find = (String) mSelectList.get(i);
                        if (find.equals(data.mPath)) {
                            mSelectList.remove(i);
                            break;
                        }
                    }
                } else {
                    mSelectList.add(data.mPath);
                }
            }
        } else if (view.equals(mImageViewReturn)) {
            dismiss();
            synchronized (mSelectList) {
                mCallBack.onGalleryBrowserOK(this, mSelectList);
            }
        }
    }

    /**
     * Must run before show. The item list and selection list are kept as the caller's own objects,
     * and each call builds a new pager adapter over the items.
     */
    public void setList(Context context, List list, List selectList, int position){
        mPosition = position;
        mSelectList = selectList;
        mMyPagerAdapter = new MyPagerAdapter(context, list);
    }


    /**
     * Creates one ImageView per page and uses that view as the page key, which is why
     * isViewFromObject compares by identity and destroyItem removes it.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private List mList;
        private Context mContext;
        public MyPagerAdapter(Context context, List list) {
            this.mContext = context;
            this.mList = list;
        }
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GalleryData data = (GalleryData) mList.get(position);
            File mFile = new File(data.mPath);

            ImageView imageView = new ImageView(mContext);
            // The image is loaded from its file path on the UI thread for each page as it is
            // created, sampled down to about the screen's size rather than at full size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mFile.getPath(), options);
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // Integer division picks the sample size. A 4000x3000 image on a 1080x1920 screen
            // gives max(3, 1) = 3, which the decoder rounds down to 2. An image smaller than the
            // screen, or one whose bounds could not be read (-1), gives 0, which is clamped to 1.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth / metrics.widthPixels,
                    options.outHeight / metrics.heightPixels));
            options.inJustDecodeBounds = false;
            imageView.setImageBitmap(BitmapFactory.decodeFile(mFile.getPath(), options));
            imageView.setTag(position);
            container.addView(imageView); //添加view到viewpager中
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {

            return view == object;
        }
    }
    public void setCallBack(GalleryBrowserCallBack cb){
        mCallBack = cb;
    }
}
