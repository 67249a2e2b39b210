/*
 * Stand-in for Firebase Dynamic Links (Google's repository only, not served here): an intent
 * carries no dynamic link, so the answer is an empty one.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return new Task<>(null);
    }
}
