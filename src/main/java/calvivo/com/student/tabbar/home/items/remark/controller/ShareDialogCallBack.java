package calvivo.com.student.tabbar.home.items.remark.controller;

/**
 * Called when 微信 is tapped in the share dialog; the dialog has already closed itself.
 */
public interface ShareDialogCallBack {
    /**
     * Not called on Cancel or on a tap outside the dialog.
     */
    public void onShareDialogClickWinxin();
}
