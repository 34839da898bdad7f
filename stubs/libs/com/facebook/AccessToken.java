/*
 * Stand-in for the Facebook SDK's AccessToken: the account the stand-in login signed in (see
 * com.facebook.login.LoginManager).
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
