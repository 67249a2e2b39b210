/*
 * Stand-in for Google Play services' connection result codes (Google's repository only).
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
