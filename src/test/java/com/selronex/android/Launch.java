package com.selronex.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app here: stubs/server, then the manifest's launcher as Android starts it, then each
 * screen the app opens on top of it; prints what the top screen shows and saves target/launch.png.
 * Run: mvn -q test -Dtest=Launch (not a *Test, so plain mvn test skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        System.out.println("server: " + AppRun.serve());
        Activity top = AppRun.startMain();
        System.out.println("started " + top.getClass().getName());
        for (Activity next = AppRun.startNext(); next != null; next = AppRun.startNext()) {
            top = next;
            System.out.println("then " + top.getClass().getName());
        }
        System.out.println("== " + top.getClass().getSimpleName() + " shows:");
        System.out.print(AppRun.shownText(top.getWindow().getDecorView()));
        AppRun.snap(top, "target/launch.png");
        System.out.println("screenshot: target/launch.png");
    }
}
