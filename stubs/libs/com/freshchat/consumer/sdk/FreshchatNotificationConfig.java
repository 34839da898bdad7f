/*
 * Stand-in for the Freshchat SDK's FreshchatNotificationConfig (support chat, a service these
 * machines lack). The stand-in Freshchat shows no notifications, so nothing is kept.
 */
package com.freshchat.consumer.sdk;

public class FreshchatNotificationConfig {

    public FreshchatNotificationConfig setNotificationSoundEnabled(boolean soundEnabled) {
        return this;
    }

    public FreshchatNotificationConfig setSmallIcon(int smallIcon) {
        return this;
    }

    public FreshchatNotificationConfig setLargeIcon(int largeIcon) {
        return this;
    }

    public FreshchatNotificationConfig launchActivityOnFinish(String activityClassName) {
        return this;
    }

    public FreshchatNotificationConfig setPriority(int priority) {
        return this;
    }
}
