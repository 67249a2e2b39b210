/*
 * Keeps login state in the private shared-preferences file loginPreferences: a session token and
 * token key, several boolean flags and a device id. One editor, created in the constructor, serves
 * all writes, and each setter or clear commits at once, writing to disk before it returns. String
 * getters return null when their key is absent, and boolean getters return false.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public final class LoginPreferences {

    private SharedPreferences prefs;
    /**
     * Shared by every setter; each change is committed right after it is made.
     */
    SharedPreferences.Editor editor;
    private Context context;

    public LoginPreferences(Context context) {
        this.prefs = context.getSharedPreferences("loginPreferences", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
        this.context = context;
    }

    public final String getSessionToken() {
        // The contains check separates an absent token, returned as null, from a stored one.
        if (prefs.contains("sessionToken")) {
            return prefs.getString("sessionToken", "");
        } else {
            return null;
        }
    }

    /**
     * Will cleared SessionToken.
     */
    public final void clearSessionToken() {
        // Nothing is written when the key is already absent.
        if (prefs.contains("sessionToken")) {
            editor.remove("sessionToken");
            editor.commit();
        }
    }

    public final String getSessionTokenKey() {
        if (prefs.contains("sessionTokenKey")) {
            return prefs.getString("sessionTokenKey", "");
        } else {
            return null;
        }
    }

    /**
     * Will cleared SessionTokenKey.
     */
    public final void clearSessionTokenKey() {
        if (prefs.contains("sessionTokenKey")) {
            editor.remove("sessionTokenKey");
            editor.commit();
        }
    }

    public final void setExitLogin(boolean bool) {
        editor.putBoolean("exitLogin", bool);
        editor.commit();
    }

    public final boolean isExitLogin() {
        if (prefs.contains("exitLogin")) {
            return prefs.getBoolean("exitLogin", false);
        } else {
            return false;
        }
    }

    /**
     * Set when a login has just finished, so the next resume does not ask for it again.
     */
    public final void setJustLoggedIn(boolean bool) {
        editor.putBoolean("justLoggedIn", bool);
        editor.commit();
    }

    public final boolean isJustLoggedIn() {
        // No contains check is needed: an absent key yields the default false, as in the other
        // boolean getters.
        return prefs.getBoolean("justLoggedIn", false);
    }

    public final void setRevokeIssues(boolean bool) {
        editor.putBoolean("revokeIssues", bool);
        editor.commit();
    }

    public final boolean isRevokeIssues() {
        if (prefs.contains("revokeIssues")) {
            return prefs.getBoolean("revokeIssues", false);
        } else {
            return false;
        }
    }

    public final void setCancelDownloadingIssue(boolean bool) {
        editor.putBoolean("cancelDownloadingIssue", bool);
        editor.commit();
    }

    public final boolean isCancelDownloadingIssue() {
        if (prefs.contains("cancelDownloadingIssue")) {
            return prefs.getBoolean("cancelDownloadingIssue", false);
        } else {
            return false;
        }
    }

    /**
     * Returns the stored id. On the first call, with none stored, it reads
     * Settings.Secure.ANDROID_ID, stores it and returns it, so later calls return that value
     * without querying again.
     */
    public final String getDeviceId() {

        String result = null;
        if (prefs.contains("deviceId")) {
            result = prefs.getString("deviceId", "");
        }

        if (result == null) {
            final String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            editor.putString("deviceId", androidId);
            editor.commit();
            return androidId;
        }
        return result;
    }
}
