/*
 * Stores a logout-enabled flag and an integer logout type in the private shared-preferences file
 * logoutPreferences, committing each setter at once through one editor created in the constructor.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class LogoutPreferences {

    @SuppressWarnings("FieldCanBeLocal")
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    @SuppressWarnings("FieldCanBeLocal")
    private Context context;

    public LogoutPreferences(Context context) {
        this.prefs = context.getSharedPreferences("logoutPreferences", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
        this.context = context;
    }

    public final void setLogoutEnabled(boolean logoutEnabled) {
        this.editor.putBoolean("logoutEnabled", logoutEnabled);
        this.editor.commit();
    }

    public final void setLogoutType(int logoutType) {
        this.editor.putInt("logoutType", logoutType);
        this.editor.commit();
    }

    /**
     * Returns 0 when no type was ever stored, the same as a stored 0.
     */
    public final int getLogoutType() {
        if (this.prefs.contains("logoutType")) {
            return this.prefs.getInt("logoutType", 0);
        } else {
            return 0;
        }
    }
}
