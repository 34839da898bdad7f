/*
 * Replacement for android-upload-service's UploadNotificationConfig: the notification an upload
 * shows while it runs and when it ends (see UploadService).
 */
package net.gotev.uploadservice;

import android.app.PendingIntent;

public class UploadNotificationConfig {
    String notificationChannelId;
    boolean ringToneEnabled;
    /**
     * Messages set on these status configs are shown exactly as written; placeholders such as
     * [[PROGRESS]], which the library fills in, stay as plain text here.
     */
    private final UploadNotificationStatusConfig progress = new UploadNotificationStatusConfig();
    private final UploadNotificationStatusConfig completed = new UploadNotificationStatusConfig();
    private final UploadNotificationStatusConfig error = new UploadNotificationStatusConfig();

    public UploadNotificationConfig() {
        completed.iconResourceID = android.R.drawable.stat_sys_upload_done;
        error.iconResourceID = android.R.drawable.stat_notify_error;
    }

    public UploadNotificationConfig setNotificationChannelId(String channelId) {
        notificationChannelId = channelId;
        return this;
    }

    public UploadNotificationConfig setIconForAllStatuses(int iconResourceID) {
        progress.iconResourceID = completed.iconResourceID = error.iconResourceID = iconResourceID;
        return this;
    }

    public UploadNotificationConfig setTitleForAllStatuses(String title) {
        progress.title = completed.title = error.title = title;
        return this;
    }

    public UploadNotificationConfig setRingToneEnabled(Boolean enabled) {
        ringToneEnabled = enabled;
        return this;
    }

    public UploadNotificationConfig setClickIntentForAllStatuses(PendingIntent clickIntent) {
        progress.clickIntent = completed.clickIntent = error.clickIntent = clickIntent;
        return this;
    }

    public UploadNotificationConfig setClearOnActionForAllStatuses(boolean clearOnAction) {
        progress.clearOnAction = completed.clearOnAction = error.clearOnAction = clearOnAction;
        return this;
    }

    public UploadNotificationStatusConfig getProgress() {
        return progress;
    }

    public UploadNotificationStatusConfig getCompleted() {
        return completed;
    }

    public UploadNotificationStatusConfig getError() {
        return error;
    }
}
