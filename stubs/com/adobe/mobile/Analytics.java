/*
 * Stand-in for the Adobe Mobile SDK 4.x analytics calls (com.adobe.mobile, not served here), under the
 * name AdobeAnalyticsBridge calls it by. It accepts tracked states and actions and sends nothing.
 */
package com.adobe.mobile;

import java.util.Map;

public final class Analytics {
    private Analytics() {
    }

    /** Tracks a state or action with its context data. */
    public static void a(String name, Map<String, Object> contextData) {
    }
}
