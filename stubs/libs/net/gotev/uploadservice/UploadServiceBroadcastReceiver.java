/*
 * Replacement for android-upload-service's UploadServiceBroadcastReceiver: receives the status
 * broadcasts of the uploads (local broadcasts, see UploadService) while registered, and calls
 * onProgress, onError or onCompleted on the main thread.
 */
package net.gotev.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UploadServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UploadInfo info = (UploadInfo) intent.getSerializableExtra(UploadService.EXTRA_INFO);
        ServerResponse response = (ServerResponse) intent.getSerializableExtra(UploadService.EXTRA_RESPONSE);
        // This stub has no cancelled status, so onCancelled is never called from here; the
        // library's receiver calls onCancelled when an upload is cancelled.
        switch (intent.getIntExtra(UploadService.EXTRA_STATUS, 0)) {
            case UploadService.STATUS_PROGRESS:
                onProgress(context, info);
                break;
            case UploadService.STATUS_COMPLETED:
                onCompleted(context, info, response);
                break;
            case UploadService.STATUS_ERROR:
                onError(context, info, response, (Exception) intent.getSerializableExtra(UploadService.EXTRA_EXCEPTION));
                break;
            default:
                break;
        }
    }

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(UploadService.ACTION_STATUS));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public void onProgress(Context context, UploadInfo uploadInfo) {
    }

    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
    }

    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
    }

    public void onCancelled(Context context, UploadInfo uploadInfo) {
    }
}
