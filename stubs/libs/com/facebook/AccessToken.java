/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the account the stand-in login signed
 * in (see com.facebook.login.LoginManager). The token string is made on the device.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
