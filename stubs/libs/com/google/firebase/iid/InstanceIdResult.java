/*
 * Stand-in for Firebase's InstanceIdResult (push registration, a service these machines lack).
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
