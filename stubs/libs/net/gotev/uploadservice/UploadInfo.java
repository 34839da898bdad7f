/*
 * Replacement for android-upload-service's UploadInfo: the state of one upload, as reported to
 * the UploadServiceBroadcastReceiver.
 */
package net.gotev.uploadservice;

import java.io.Serializable;

public class UploadInfo implements Serializable {
    private final String uploadId;
    private final long startTime;
    private final long uploadedBytes;
    private final long totalBytes;

    UploadInfo(String uploadId, long startTime, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.startTime = startTime;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public String getUploadId() {
        return uploadId;
    }

    public int getProgressPercent() {
        return totalBytes == 0 ? 0 : (int) (uploadedBytes * 100 / totalBytes);
    }

    /** Kbit/s since the upload started. */
    public double getUploadRate() {
        long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
        return uploadedBytes * 8.0 / elapsed;
    }
}
