package com.selronex.android.realtabs;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ActivityThread.performLaunchActivity (SDK 34+) asks SdkSandboxActivityAuthority whether the
 * intent targets the SDK sandbox, using ActivityThread.mSystemContext (null under Robolectric) and
 * IPackageManager.getSdkSandboxPackageName (not supported by Robolectric's IPackageManager proxy).
 * Robolectric has no SDK sandbox, so the answer is always "no".
 */
@Implements(
    className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
    isInAndroidSdk = false)
public class NoSdkSandbox {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    return false;
  }
}
