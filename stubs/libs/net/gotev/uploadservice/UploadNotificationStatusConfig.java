/*
 * Replacement for android-upload-service's UploadNotificationStatusConfig: what the upload
 * notification shows in one state (in progress, completed, error).
 */
package net.gotev.uploadservice;

import android.app.PendingIntent;

public class UploadNotificationStatusConfig {
    public String message;
    String title;
    int iconResourceID = android.R.drawable.stat_sys_upload;
    PendingIntent clickIntent;
    boolean clearOnAction;
}
