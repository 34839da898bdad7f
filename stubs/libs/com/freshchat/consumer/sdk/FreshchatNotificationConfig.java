/*
 * Stand-in for the Freshchat SDK's FreshchatNotificationConfig (support chat, a service these
 * machines lack). It only keeps what it is given; the stand-in Freshchat shows no notifications.
 */
package com.freshchat.consumer.sdk;

public class FreshchatNotificationConfig {
    private boolean soundEnabled;
    private int smallIcon;
    private int largeIcon;
    private String activityOnFinish;
    private int priority;

    public FreshchatNotificationConfig setNotificationSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        return this;
    }

    public FreshchatNotificationConfig setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public FreshchatNotificationConfig setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    public FreshchatNotificationConfig launchActivityOnFinish(String activityClassName) {
        this.activityOnFinish = activityClassName;
        return this;
    }

    public FreshchatNotificationConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
