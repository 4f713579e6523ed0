/*
 * Hands the browser's list of selected image paths back to its opener.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.reply;

import java.util.List;

public interface GalleryBrowserCallBack {
    public void onGalleryBrowserOK(GalleryBrowserDialog dialog, List picSelectList);
}
