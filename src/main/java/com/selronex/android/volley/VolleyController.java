package com.selronex.android.volley;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * One Volley queue for the app: POSTs a form and hands the JSON reply to the callback on the main
 * thread.
 */
public class VolleyController {

    private static final String TAG = VolleyController.class.getSimpleName();
    private static VolleyController instance;
    private final RequestQueue requestQueue;

    private VolleyController(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyController getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyController(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Sends params as a form to url, tagged with tag so that getRequestQueue().cancelAll(tag)
     * drops it. A null priority is Volley's normal one. A reply that is not a JSON object, or an
     * HTTP error, gives onError with its text; no connection or a time-out gives "no_network".
     */
    public void makeRequest(String url, Map<String, String> params, String tag, final Request.Priority priority,
                            final VolleyCallback callback) {
        final Map<String, String> form = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    error(callback, "invalid_response");
                    return;
                }
                try {
                    callback.onSuccess(json);
                } catch (Exception e) {
                    Log.e(TAG, "onSuccess: " + e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                if (e instanceof NetworkError || e instanceof TimeoutError) {
                    error(callback, "no_network");
                } else {
                    error(callback, String.valueOf(e));
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return form;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // JSON is UTF-8 unless the reply names another charset.
                String body = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
                return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Priority getPriority() {
                return priority != null ? priority : super.getPriority();
            }
        };
        request.setTag(tag);
        request.setShouldCache(false);
        // A POST is sent once: a retry could repeat a like, a comment or a check-in.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private static void error(VolleyCallback callback, String message) {
        try {
            callback.onError(message);
        } catch (Exception e) {
            Log.e(TAG, "onError: " + e);
        }
    }
}
