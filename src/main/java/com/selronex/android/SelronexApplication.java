package com.selronex.android;

import android.app.Application;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selronex.android.activity.MainActivity;

/**
 * The app's Application: sets up the image loader once for every screen and service, and notes
 * when the app went to the background so that MainActivity checks the session again on return.
 */
public class SelronexApplication extends Application {

    private static boolean inBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(MainActivity.options)
                .memoryCache(new WeakMemoryCache())
                .build());
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }

    public static boolean IsInBackground() {
        return inBackground;
    }

    public static void setInBackground(boolean background) {
        inBackground = background;
    }
}
