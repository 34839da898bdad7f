/*
 * Stand-in for Firebase's RemoteMessage: a push as the app's messaging service receives it, its
 * data map and, when the push has one, its notification's title and body. A test or a run hands
 * the app a push by building one and passing it to the service's onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** Title and body both null means a data-only push (getNotification() is null). */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data;
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
