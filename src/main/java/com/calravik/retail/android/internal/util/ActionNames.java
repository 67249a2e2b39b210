package com.calravik.retail.android.internal.util;

import android.content.Context;

/**
 * Intent actions of the Plot service, made unique per app: the app's package name, a dot and the
 * name, e.g. "com.example.app.plot.internal.start_service".
 */
public final class ActionNames {
    private ActionNames() {
    }

    public static String getAction(Context context, String name) {
        return context.getPackageName() + "." + name;
    }

    public static String a(Context context, String name) {
        return getAction(context, name);
    }
}
