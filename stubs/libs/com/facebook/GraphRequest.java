/*
 * Stand-in for the Facebook SDK's GraphRequest (the Graph API of a sign-in service these machines
 * lack); nothing leaves the device. The "me" request answers the asked fields of the account a run
 * signs in as (FacebookSdk.account), "picture" as {"data":{"url":...,"is_silhouette":...}} from the
 * account's picture URL. Any other request (the app's Open Graph posts) is answered with a new id.
 * Without that account's access token the answer carries an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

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
        this.parameters = parameters;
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
        JSONObject account = FacebookSdk.account();
        if (accessToken == null || account == null || !account.optString("id").equals(accessToken.getUserId())) {
            return new GraphResponse(null, new FacebookException("An active access token must be used"));
        }
        try {
            JSONObject answer = new JSONObject();
            if (!graphPath.equals("me")) {
                return new GraphResponse(answer.put("id", accessToken.getUserId() + "_" + System.currentTimeMillis()), null);
            }
            // e.g. "id,first_name,picture.width(400).height(400)"
            for (String field : parameters.getString("fields").split(",")) {
                String name = field.split("\\.")[0];
                Object value = account.opt(name);
                if (name.equals("picture")) {
                    String url = value == null ? "" : value.toString();
                    value = new JSONObject().put("data", new JSONObject().put("url", url).put("is_silhouette", url.isEmpty()));
                }
                answer.putOpt(name, value);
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
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response.getJSONObject(), response);
                    }
                });
            }
        }).start();
    }
}
