/*
 * Stand-in for Firebase Instance ID (Google's repository only, not served here). It hands out one
 * token per process, made on this device; nothing is sent anywhere.
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        return token;
    }
}
