package com.selronex.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started and stopped activities: the app is visible while more have started
 * than stopped. When the last one stops, the app is marked as in the background.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int started;
    private static int stopped;

    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        if (!isApplicationVisible()) {
            SelronexApplication.setInBackground(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
