/*
 * Replacement for android-upload-service's UploadService (that library is served only against the
 * old support library). Uploads run on their own threads in the app's process (no Android
 * service); this class keeps the ids of the running ones, sends their status to the registered
 * UploadServiceBroadcastReceivers as local broadcasts, and shows the upload's notification when
 * the request has an UploadNotificationConfig.
 */
package net.gotev.uploadservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public final class UploadService {
    static final String ACTION_STATUS = "net.gotev.uploadservice.broadcast.status";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_INFO = "info";
    static final String EXTRA_RESPONSE = "serverResponse";
    static final String EXTRA_EXCEPTION = "exception";
    static final int STATUS_PROGRESS = 1;
    static final int STATUS_COMPLETED = 2;
    static final int STATUS_ERROR = 3;

    private static final List<String> tasks = new ArrayList<String>();

    private UploadService() {
    }

    /** The ids of the uploads still running (a copy). */
    public static synchronized List<String> getTaskList() {
        return new ArrayList<String>(tasks);
    }

    static synchronized void started(String uploadId) {
        tasks.add(uploadId);
    }

    static synchronized void ended(String uploadId) {
        tasks.remove(uploadId);
    }

    static void broadcast(Context context, int status, UploadInfo info, ServerResponse response, Exception exception) {
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_INFO, info);
        intent.putExtra(EXTRA_RESPONSE, response);
        intent.putExtra(EXTRA_EXCEPTION, exception);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Shows the upload's notification for its state: in progress, completed or error. */
    static void notify(Context context, UploadNotificationConfig config, String uploadId, int state) {
        if (config == null) {
            return;
        }
        boolean ended = state != STATUS_PROGRESS;
        UploadNotificationStatusConfig status = !ended ? config.getProgress()
                : state == STATUS_COMPLETED ? config.getCompleted() : config.getError();
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && config.notificationChannelId != null
                ? new Notification.Builder(context, config.notificationChannelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(status.iconResourceID)
                .setContentTitle(status.title != null ? status.title
                        : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(status.message)
                .setContentIntent(status.clickIntent)
                .setAutoCancel(status.clearOnAction)
                .setOngoing(!ended);
        if (!ended) {
            builder.setProgress(100, 0, false);
        } else if (config.ringToneEnabled) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(uploadId.hashCode(), builder.build());
    }
}
