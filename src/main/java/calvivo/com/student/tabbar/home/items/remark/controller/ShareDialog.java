/*
 * Shows a full-width dialog along the bottom edge with a 微信 share button and a cancel button. A
 * tap on either button closes the dialog first, and only the share button then calls the callback
 * given to setCallBack, if one is set.
 */
package calvivo.com.student.tabbar.home.items.remark.controller;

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
 * 分享弹出框：分享到微信
 */
public class ShareDialog extends DialogFragment implements View.OnClickListener {

    private Button mButtonWeixin;
    private Button mButtonCancel;

    private ShareDialogCallBack mCallBack = null;

    public void setCallBack(ShareDialogCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.HomeSchoolDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_dialog);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Set on the window attributes after the content view, this pins the dialog to the bottom
        // edge across the full width.
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);

        mButtonWeixin = (Button) dialog.findViewById(R.id.btn_weixin);
        mButtonCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        mButtonWeixin.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Dismissing before the callback lets the receiver start sharing without this dialog on
        // top; a cancel tap ends here.
        dismiss();
        if (view.equals(mButtonWeixin) && mCallBack != null) {
            mCallBack.onShareDialogClickWinxin();
        }
    }
}
