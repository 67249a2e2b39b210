/*
 * Stand-in for Firebase Cloud Messaging's receiving service (Google's repository only, not served
 * here): the service the app subclasses; onMessageReceived is called by whoever delivers a push.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
