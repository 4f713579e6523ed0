package calvivo.com.student.tabbar.home.items.homework.controller.reply;

/**
 * Reports the picked source, MediaPopupDialog.TYPE_ALBUM or MediaPopupDialog.TYPE_CAMERA; the
 * receiver dismisses the dialog.
 */
public interface MediaPopupCallBack {
    /**
     * Not called for Cancel or a tap outside; the dialog then closes itself.
     */
    public void onMediaPopupClickItem(MediaPopupDialog dialog, int type);
}
