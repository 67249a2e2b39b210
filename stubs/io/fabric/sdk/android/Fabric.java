/*
 * Stand-in for Fabric, the kit host of Crashlytics (a vendor repository, not served here): takes
 * the kits, starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
