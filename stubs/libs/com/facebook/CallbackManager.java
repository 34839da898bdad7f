/*
 * Stand-in for the Facebook SDK's CallbackManager. The stand-in LoginManager starts no Facebook
 * screen and hands its result to the callback itself, so no activity result is this manager's.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
