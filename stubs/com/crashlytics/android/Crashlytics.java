/*
 * Stand-in for Crashlytics crash reporting (a vendor repository, not served here): keeps the keys
 * it is given, reports nothing.
 */
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static final Map<String, String> keys = new HashMap<>();

    public static void setString(String key, String value) {
        keys.put(key, value);
    }
}
