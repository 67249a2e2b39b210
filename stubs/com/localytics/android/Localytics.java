/*
 * Stand-in for the Localytics analytics and push SDK (vendor repository, not served here).
 * It accepts what the app hands it and sends nothing.
 */
package com.localytics.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import java.util.Map;

public final class Localytics {
    private Localytics() {
    }

    public static void autoIntegrate(Application application) {
    }

    public static void integrate(Context context) {
    }

    public static void registerPush() {
    }

    public static void setPushRegistrationId(String registrationId) {
    }

    public static void openSession() {
    }

    public static void closeSession() {
    }

    public static void upload() {
    }

    public static void setInAppMessageDisplayActivity(FragmentActivity activity) {
    }

    public static void clearInAppMessageDisplayActivity() {
    }

    public static void dismissCurrentInAppMessage() {
    }

    public static void handleTestMode(Intent intent) {
    }

    public static void tagScreen(String screen) {
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
    }

    /** A push the app hands on; nothing here takes it, so the app shows it itself. */
    public static boolean handleFirebaseMessage(Map<String, String> data) {
        return false;
    }
}
