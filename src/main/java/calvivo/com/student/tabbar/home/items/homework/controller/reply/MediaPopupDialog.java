/*
 * Shows a full-width dialog along the bottom edge with album, camera and cancel buttons. Album and
 * camera taps are only forwarded, with the matching type, to the callback given to setCallBack,
 * and the dialog stays open until the receiver dismisses it. Only cancel, or a touch outside,
 * closes it here. Without a callback, album and camera taps do nothing.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.reply;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import calvivo.com.student.R;

/**
 * 选择图片来源弹出框：相册或拍照
 */
public class MediaPopupDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Also used by the caller as request codes for permissions and activity results.
     */
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_CAMERA = 2;

    private Button mButtonAlbum;
    private Button mButtonCamera;
    private Button mButtonCancel;

    private MediaPopupCallBack mCallBack = null;

    public void setCallBack(MediaPopupCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.HomeSchoolDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.media_popup_dialog);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Gravity and MATCH_PARENT width are set on the window attributes after the content view,
        // which pins the dialog to the bottom across the full width.
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);

        mButtonAlbum = (Button) dialog.findViewById(R.id.btn_album);
        mButtonCamera = (Button) dialog.findViewById(R.id.btn_camera);
        mButtonCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        mButtonAlbum.setOnClickListener(this);
        mButtonCamera.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched against the fields set in onCreateDialog; a click from any other
        // view falls through and does nothing.
        if (view.equals(mButtonAlbum)) {
            if (mCallBack != null) {
                // The dialog is not dismissed here; the receiver decides when to close it.
                mCallBack.onMediaPopupClickItem(this, TYPE_ALBUM);
            }
        } else if (view.equals(mButtonCamera)) {
            if (mCallBack != null) {
                mCallBack.onMediaPopupClickItem(this, TYPE_CAMERA);
            }
        } else if (view.equals(mButtonCancel)) {
            dismiss();
        }
    }
}
