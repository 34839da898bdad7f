/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service these machines lack). No Facebook
 * screen is started: the result is posted to the main looper for the callback registered last (the
 * app registers it right after the login call). When a run has an account to sign in as
 * (FacebookSdk.account, with an "id"), the login succeeds with a current AccessToken for it;
 * otherwise it reports onCancel, as when the user closes Facebook's dialog.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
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
                JSONObject account = FacebookSdk.account();
                String userId = account == null ? null : account.optString("id", null);
                if (userId == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(userId);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }
}
