// Stand-in for Firebase Cloud Messaging's RemoteMessage: Google Play services and FCM are on no
// machine here. A message is the extras of the push intent: data is every extra except those
// starting "gcm." or "google."; the notification part comes from gcm.notification.title / .body.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String k : extras.keySet()) {
            String v = extras.getString(k);
            if (v != null && !k.startsWith("gcm.") && !k.startsWith("google.")) data.put(k, v);
        }
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
