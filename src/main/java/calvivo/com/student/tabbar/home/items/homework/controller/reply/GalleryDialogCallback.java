/*
 * Receives the gallery's selected image paths when the submit button is tapped.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.reply;

import java.util.List;

public interface GalleryDialogCallback {
    public void onGalleryDialogOK(GalleryDialog dialog, List picSelectList);
}
