/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (a sign-in service these machines lack).
 * Nothing needs initialising: the stand-in only keeps the application context.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
