/*
 * Stand-in for the Freshchat SDK (in-app support chat, a service these machines lack). There is no
 * support conversation: what the app hands it (member, push token, notification settings, support
 * pushes) is dropped, and showConversations opens nothing (it logs). A push counts as Freshchat's
 * when its data says "source" = "freshchat".
 */
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.util.Log;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.firebase.messaging.RemoteMessage;

public class Freshchat {
    private static final Freshchat instance = new Freshchat();

    public static Freshchat getInstance(Context context) {
        return instance;
    }

    public void setPushRegistrationToken(String token) {
    }

    public void setNotificationConfig(FreshchatNotificationConfig config) {
    }

    public FreshchatUser getUser() {
        return new FreshchatUser();
    }

    public void setUser(FreshchatUser user) throws MethodNotAllowedException {
    }

    public static void showConversations(Context context) {
        Log.i("Freshchat", "support chat stand-in: no conversations to show");
    }

    public static boolean isFreshchatNotification(RemoteMessage message) {
        return "freshchat".equals(message.getData().get("source"));
    }

    public static void handleFcmMessage(Context context, RemoteMessage message) {
    }
}
