/*
 * Receives a MyUpload's outcome on the main thread, with the response text or null.
 */
package code.common.controller;

public interface MyUploadCallback {

    void onUploadFinishLoading(MyUpload upload, String result);
    void onUploadFailWithError(MyUpload upload, String result);

}
