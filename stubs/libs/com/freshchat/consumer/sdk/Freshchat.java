/*
 * Stand-in for the Freshchat SDK (in-app support chat, a service these machines lack). It keeps
 * the member, push token and notification settings it is given; there is no support conversation to
 * show, so showConversations opens nothing (it logs), and a support push handed to
 * handleFcmMessage is dropped. A push counts as Freshchat's when its data says
 * "source" = "freshchat".
 */
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.util.Log;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.firebase.messaging.RemoteMessage;

public class Freshchat {
    private static Freshchat instance;

    private String pushRegistrationToken;
    private FreshchatNotificationConfig notificationConfig;
    private FreshchatUser user = new FreshchatUser();

    private Freshchat() {
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        return instance;
    }

    public void setPushRegistrationToken(String token) {
        pushRegistrationToken = token;
    }

    public void setNotificationConfig(FreshchatNotificationConfig config) {
        notificationConfig = config;
    }

    public FreshchatUser getUser() {
        return user;
    }

    public void setUser(FreshchatUser user) throws MethodNotAllowedException {
        this.user = user;
    }

    public static void showConversations(Context context) {
        Log.i("Freshchat", "support chat stand-in: no conversations to show");
    }

    public static boolean isFreshchatNotification(RemoteMessage message) {
        return "freshchat".equals(message.getData().get("source"));
    }

    public static void handleFcmMessage(Context context, RemoteMessage message) {
        Log.i("Freshchat", "support chat stand-in: push dropped");
    }
}
