/*
 * Replacement for android-upload-service's MultipartUploadRequest (that library is served only
 * against the old support library): a real multipart/form-data POST of the given parameters and
 * files to the given URL, with the given headers, on a background thread. Progress and the end
 * (with the server's status and reply body) go to the registered UploadServiceBroadcastReceivers
 * (see UploadService). A failed connection is tried again up to setMaxRetries times; an answer
 * outside 2xx is an error. Files are deleted after a successful upload when asked to. Parameters
 * are sent in UTF-8.
 */
package net.gotev.uploadservice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartUploadRequest {
    private final Context context;
    private final URL url;
    private final String uploadId = UUID.randomUUID().toString();
    private final List<String[]> headers = new ArrayList<String[]>();
    private final List<String[]> parameters = new ArrayList<String[]>();
    private final List<String[]> files = new ArrayList<String[]>();
    private boolean autoDeleteFiles;
    private boolean fixedLength;
    private int maxRetries;
    private UploadNotificationConfig notificationConfig;

    public MultipartUploadRequest(Context context, String serverUrl) throws MalformedURLException {
        this.context = context.getApplicationContext();
        this.url = new URL(serverUrl);
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value == null ? "" : value});
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        files.add(new String[]{path, parameterName});
        return this;
    }

    public MultipartUploadRequest setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDelete) {
        autoDeleteFiles = autoDelete;
        return this;
    }

    public MultipartUploadRequest setUsesFixedLengthStreamingMode(boolean fixedLength) {
        this.fixedLength = fixedLength;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        notificationConfig = config;
        return this;
    }

    /**
     * Does nothing, because send always writes parameters in UTF-8; in the library the default
     * charset for them is US-ASCII until this is called.
     */
    public MultipartUploadRequest setUtf8Charset() {
        return this;
    }

    /** Starts the upload on its own thread and returns its id. */
    public String startUpload() {
        UploadService.started(uploadId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }).start();
        return uploadId;
    }

    private void upload() {
        long start = System.currentTimeMillis();
        // The notification is set to its in-progress state only this once, with an empty bar that
        // is not updated as bytes go out, whereas the library's notification shows the progress as
        // it grows.
        UploadService.notify(context, notificationConfig, uploadId, UploadService.STATUS_PROGRESS);
        Exception failure = null;
        // Retries follow one another at once, while the library waits before each retry and waits
        // longer each time.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                ServerResponse response = send(start);
                boolean ok = response.httpCode / 100 == 2;
                if (ok && autoDeleteFiles) {
                    for (String[] file : files) {
                        new File(file[0]).delete();
                    }
                }
                // The final UploadInfo reports 1 of 1 byte here (0 of 1 after the last failed
                // try), so it gives only 100 or 0 percent rather than the bytes actually sent, as
                // the library reports them.
                end(ok ? UploadService.STATUS_COMPLETED : UploadService.STATUS_ERROR, new UploadInfo(uploadId, start, 1, 1),
                        response, ok ? null : new IOException("HTTP " + response.httpCode));
                return;
            } catch (IOException e) {
                failure = e;
            }
        }
        end(UploadService.STATUS_ERROR, new UploadInfo(uploadId, start, 0, 1), null, failure);
    }

    private void end(int status, UploadInfo info, ServerResponse response, Exception exception) {
        UploadService.ended(uploadId);
        UploadService.broadcast(context, status, info, response, exception);
        UploadService.notify(context, notificationConfig, uploadId, status);
    }

    private ServerResponse send(long start) throws IOException {
        String boundary = "-------UploadService" + System.nanoTime();
        byte[] separator = ("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] newLine = "\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);

        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        for (String[] parameter : parameters) {
            fields.write(separator);
            fields.write(("Content-Disposition: form-data; name=\"" + parameter[0] + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            fields.write(parameter[1].getBytes(StandardCharsets.UTF_8));
            fields.write(newLine);
        }
        List<byte[]> fileHeads = new ArrayList<byte[]>();
        long total = fields.size() + end.length;
        for (String[] file : files) {
            File f = new File(file[0]);
            String type = URLConnection.guessContentTypeFromName(f.getName());
            byte[] head = ("Content-Disposition: form-data; name=\"" + file[1] + "\"; filename=\"" + f.getName()
                    + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            fileHeads.add(head);
            total += separator.length + head.length + f.length() + newLine.length;
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (String[] header : headers) {
                connection.setRequestProperty(header[0], header[1]);
            }
            if (fixedLength) {
                connection.setFixedLengthStreamingMode(total);
            } else {
                connection.setChunkedStreamingMode(0);
            }
            OutputStream out = connection.getOutputStream();
            fields.writeTo(out);
            long sent = fields.size();
            int percent = -1;
            byte[] buffer = new byte[8192];
            for (int i = 0; i < files.size(); i++) {
                out.write(separator);
                out.write(fileHeads.get(i));
                InputStream in = new FileInputStream(files.get(i)[0]);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        sent += n;
                        if ((int) (sent * 100 / total) != percent) {
                            percent = (int) (sent * 100 / total);
                            UploadService.broadcast(context, UploadService.STATUS_PROGRESS,
                                    new UploadInfo(uploadId, start, sent, total), null, null);
                        }
                    }
                } finally {
                    in.close();
                }
                out.write(newLine);
            }
            out.write(end);
            out.close();

            int code = connection.getResponseCode();
            InputStream reply = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (reply != null) {
                int n;
                while ((n = reply.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                reply.close();
            }
            return new ServerResponse(code, body.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
