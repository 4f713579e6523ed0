/*
 * Receives a FileFormUri task's outcome: the written JPEG file on success, or a failure.
 */
package calvivo.com.student.tabbar.home.items.homework.controller.reply;

import java.io.File;

public interface FileFormUriCallback  {
    //圖片檔案產生完成
    public void onFileFormUriFinishLoading(FileFormUri object, File resultFile);
    //圖片檔案產生失敗
    public void onFileFormUriFailWithError(FileFormUri object);
}
