// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: Google Play services and FCM are on no
// machine here. The token is made once on this device, kept in the app's SharedPreferences
// "gms_fcm", and the same value is given from then on.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        Application app = ActivityThread.currentApplication();
        if (app == null) return Tasks.forException(new IllegalStateException("no application"));
        synchronized (this) {
            SharedPreferences p = app.getSharedPreferences("gms_fcm", Context.MODE_PRIVATE);
            String token = p.getString("token", null);
            if (token == null) {
                token = "fcm-" + UUID.randomUUID();
                p.edit().putString("token", token).commit();
            }
            return Tasks.forResult(token);
        }
    }
}
