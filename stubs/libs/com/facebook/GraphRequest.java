/*
 * Stand-in for the Facebook SDK's GraphRequest (the Graph API of a sign-in service these machines
 * lack). Nothing leaves the device:
 * - the "me" request answers with the fields of the signed-in account, the JSON object held in the
 *   Java System property "facebook.me" (only the fields named in the "fields" parameter; "picture"
 *   is answered as {"data":{"url":...,"is_silhouette":...}} from the account's "picture" URL);
 * - any other request (the app's Open Graph posts) is accepted for a signed-in account and answered
 *   with a new id, and is not published anywhere.
 * Without an access token, or when the token is not the account's, the answer carries an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private GraphJSONObjectCallback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        GraphRequest request = new GraphRequest(accessToken, "me", null, null);
        request.callback = callback;
        return request;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphResponse executeAndWait() {
        JSONObject account = null;
        try {
            String me = System.getProperty("facebook.me");
            if (me != null) {
                account = new JSONObject(me);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException("facebook.me is not a JSON object"));
        }
        if (accessToken == null || account == null
                || !account.optString("id").equals(accessToken.getUserId())) {
            return new GraphResponse(null, new FacebookException("An active access token must be used"));
        }
        try {
            JSONObject answer = new JSONObject();
            if (!"me".equals(graphPath)) {
                answer.put("id", accessToken.getUserId() + "_" + System.currentTimeMillis());
                return new GraphResponse(answer, null);
            }
            String fields = parameters == null ? null : parameters.getString("fields");
            if (fields == null) {
                return new GraphResponse(account, null);
            }
            for (String field : splitFields(fields)) {
                String name = field.split("[.(]", 2)[0].trim();
                if (name.equals("picture")) {
                    Object picture = account.opt("picture");
                    if (picture instanceof JSONObject) {
                        answer.put(name, picture);
                    } else {
                        String url = picture == null ? "" : picture.toString();
                        answer.put(name, new JSONObject().put("data", new JSONObject()
                                .put("url", url).put("is_silhouette", url.isEmpty())));
                    }
                } else if (account.has(name)) {
                    answer.put(name, account.get(name));
                }
            }
            return new GraphResponse(answer, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
    }

    /** Runs the request on a worker thread and answers the callback on the main thread. */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = executeAndWait();
                if (callback == null) {
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response.getError() == null ? response.getJSONObject() : null, response);
                    }
                });
            }
        }).start();
    }

    /** Splits "a,b.width(1).height(2),c{d,e}" at the commas that are not inside brackets. */
    private static List<String> splitFields(String fields) {
        List<String> list = new ArrayList<String>();
        int depth = 0, start = 0;
        for (int i = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            if (c == '(' || c == '{') depth++;
            else if (c == ')' || c == '}') depth--;
            else if (c == ',' && depth == 0) {
                list.add(fields.substring(start, i));
                start = i + 1;
            }
        }
        list.add(fields.substring(start));
        return list;
    }
}
