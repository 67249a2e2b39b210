/*
 * Stand-in for Google Cloud Messaging (Google's repository only): register gives one token per
 * sender list, made on this device; nothing is sent anywhere.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();
    private final String device = UUID.randomUUID().toString();

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        return "gcm-" + UUID.nameUUIDFromBytes((device + Arrays.toString(senderIds)).getBytes());
    }
}
