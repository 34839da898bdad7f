/*
 * Stand-in for Firebase's FirebaseMessagingService (push delivery, a service these machines lack).
 * A plain android.app.Service: the app overrides onMessageReceived and onNewToken. The stand-in
 * FirebaseInstanceId starts it with a "token" extra when it makes a new token, and it then calls
 * onNewToken on a worker thread, as Firebase does. Pushes are handed in by calling
 * onMessageReceived with a RemoteMessage.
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
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (intent != null && intent.getStringExtra("token") != null) {
                    onNewToken(intent.getStringExtra("token"));
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
