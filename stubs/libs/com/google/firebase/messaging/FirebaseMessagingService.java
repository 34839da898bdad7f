/*
 * Stand-in for Firebase's FirebaseMessagingService (push delivery, a service these machines lack):
 * a plain android.app.Service whose onMessageReceived and onNewToken the app overrides. The
 * stand-in FirebaseInstanceId starts it with a "token" extra when it makes a new token, which goes
 * to onNewToken. A push is handed in by calling onMessageReceived with a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("token") != null) {
            onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
