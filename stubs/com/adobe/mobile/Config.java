/*
 * Stand-in for the Adobe Mobile SDK 4.x configuration (com.adobe.mobile, not served here), under the
 * names AdobeAnalyticsBridge calls it by. It accepts the context and lifecycle calls and sends nothing.
 */
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;

public final class Config {
    private Config() {
    }

    /** Sets the application context. */
    public static void a(Context context) {
    }

    /** Switches debug logging. */
    public static void a(boolean debugLogging) {
    }

    /** Pauses lifecycle collection (activity paused). */
    public static void a() {
    }

    /** Collects lifecycle data (activity resumed). */
    public static void a(Activity activity) {
    }
}
