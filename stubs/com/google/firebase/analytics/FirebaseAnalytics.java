/*
 * Stand-in for Firebase Analytics (Google's repository only, not served here), under the names
 * FirebaseEventTracker calls it by. It accepts screens and events and sends nothing.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }

    /** Logs an event with its parameters. */
    public void a(String name, Bundle params) {
    }

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String PRICE = "price";
        public static final String CURRENCY = "currency";
        public static final String QUANTITY = "quantity";

        private Param() {
        }
    }
}
