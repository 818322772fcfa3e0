// Stand-in for Firebase Cloud Messaging (not available here): a received push message.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** Stand-in only (tests): a message with data and, when a title or body is given, a notification. */
    public RemoteMessage(@Nullable Map<String, String> data, @Nullable String notificationTitle, @Nullable String notificationBody) {
        this.data = data != null ? new HashMap<>(data) : new HashMap<String, String>();
        this.notification = notificationTitle != null || notificationBody != null
                ? new Notification(notificationTitle, notificationBody) : null;
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    @Nullable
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

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getBody() {
            return body;
        }
    }
}
