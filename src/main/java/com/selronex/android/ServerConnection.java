package com.selronex.android;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking form POST for worker threads.
 */
public class ServerConnection {

    /**
     * Sends params (a null value as empty) to url through JSONFunctions1 and returns the reply as a
     * JSON object. A failed request, or a reply that is not JSON, throws.
     */
    public static JSONObject sendPostRequest(String url, Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return JSONFunctions1.getJSONfromURL(url, form.toString());
    }
}
