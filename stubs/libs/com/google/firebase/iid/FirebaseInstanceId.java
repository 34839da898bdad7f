/*
 * Stand-in for Firebase's FirebaseInstanceId (push registration, a service these machines lack).
 * The push token is made on the device (a random id) when first asked for, kept in the app's
 * SharedPreferences ("com.google.firebase.iid") and handed, as Firebase does, to the app's
 * messaging service (the one answering "com.google.firebase.MESSAGING_EVENT"). getInstanceId()
 * answers with a play-services Task completed with that token.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String token = getToken();
        if (token == null) {
            return Tasks.forException(new IllegalStateException("No application context"));
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }

    public synchronized String getToken() {
        Context context = application();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
            context.startService(new Intent("com.google.firebase.MESSAGING_EVENT")
                    .setPackage(context.getPackageName()).putExtra("token", token));
        }
        return token;
    }

    /** The running application, which Firebase finds through its init provider. */
    private static Context application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
