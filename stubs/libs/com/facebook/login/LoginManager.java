/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service these machines lack).
 *
 * The account a run signs in as is a setting: the Java System property "facebook.me" holding the
 * account's JSON object, e.g. {"id":"10","first_name":"Sara","last_name":"Ali",
 * "email":"sara@example.com","picture":"https://..."}. With it set, a login succeeds with an
 * AccessToken (a token made on the device) for that id, which becomes the current token; without
 * it (or when it is not a JSON object with an "id") the login reports onCancel, as when the user
 * closes Facebook's dialog.
 *
 * Delivery: no Facebook screen is started, so no activity result comes back. The result is posted
 * to the main looper and handed directly to the callback registered last with registerCallback.
 * The app calls logInWith...Permissions first and registerCallback right after it, on the main
 * thread, so the posted result finds the callback of that same tap.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String userId = null;
                try {
                    String me = System.getProperty("facebook.me");
                    if (me != null) {
                        userId = new JSONObject(me).getString("id");
                    }
                } catch (JSONException e) {
                    userId = null;
                }
                if (callback == null) {
                    return;
                }
                if (userId == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }
}
