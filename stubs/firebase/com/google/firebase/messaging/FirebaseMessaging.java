/*
 * Stand-in for Firebase Cloud Messaging's token source (the served library needs Google Play
 * services and Google's servers). The token is made on this device once and kept in the app's
 * "firebase" preferences; a token that is new is also handed to the app's messaging service as
 * the NEW_TOKEN intent, as Firebase does.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        Application app = ActivityThread.currentApplication();
        SharedPreferences p = app.getSharedPreferences("firebase", Application.MODE_PRIVATE);
        String token = p.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            p.edit().putString("token", token).commit();
            Intent i = new Intent(FirebaseMessagingService.NEW_TOKEN).setPackage(app.getPackageName());
            List<ResolveInfo> s = app.getPackageManager().queryIntentServices(
                new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(app.getPackageName()), 0);
            if (!s.isEmpty()) {
                i.setClassName(app, s.get(0).serviceInfo.name);
                app.startService(i.putExtra("token", token));
            }
        }
        return new Task<>(token);
    }
}
