/*
 * Callback for a network request: onSuccess gets the JSON response and onError a string, and both
 * may throw checked exceptions.
 */
package com.selronex.android.volley;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;

import org.json.JSONException;
import org.json.JSONObject;

public interface VolleyCallback {
    void onSuccess(JSONObject result) throws JSONException, MethodNotAllowedException;

    void onError(String result) throws Exception;
}
