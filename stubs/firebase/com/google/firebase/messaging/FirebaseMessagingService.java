/*
 * Stand-in for Firebase's messaging service: the system delivers a push to it as the
 * MESSAGING_EVENT intent, whose extras become a RemoteMessage handed to onMessageReceived on a
 * worker thread; a NEW_TOKEN intent reaches onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra("token"));
            stopSelf(startId);
        } else if (MESSAGING_EVENT.equals(action)) {
            RemoteMessage m = new RemoteMessage(intent.getExtras());
            new Thread(() -> {
                try { onMessageReceived(m); } finally { stopSelf(startId); }
            }, "firebase-messaging").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
