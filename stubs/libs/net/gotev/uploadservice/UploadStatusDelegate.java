/*
 * Replacement for android-upload-service's UploadStatusDelegate: the callbacks of an upload's
 * progress and end.
 */
package net.gotev.uploadservice;

import android.content.Context;

public interface UploadStatusDelegate {
    void onProgress(Context context, UploadInfo uploadInfo);

    void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception);

    void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(Context context, UploadInfo uploadInfo);
}
