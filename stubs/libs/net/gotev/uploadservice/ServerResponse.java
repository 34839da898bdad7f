/*
 * Replacement for android-upload-service's ServerResponse: the HTTP status and body the server
 * answered an upload with.
 */
package net.gotev.uploadservice;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class ServerResponse implements Serializable {
    final int httpCode;
    private final byte[] body;

    ServerResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }

    public String getBodyAsString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
