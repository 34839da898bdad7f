/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (a sign-in service these machines lack).
 * Nothing needs initialising. account() is the stand-in's own: the account a run signs in as, the
 * JSON object held in the Java System property "facebook.me" (null when unset or not JSON).
 */
package com.facebook;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }

    public static JSONObject account() {
        try {
            String me = System.getProperty("facebook.me");
            return me == null ? null : new JSONObject(me);
        } catch (JSONException e) {
            return null;
        }
    }
}
