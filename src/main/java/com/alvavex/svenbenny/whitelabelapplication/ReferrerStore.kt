/*
 * Keeps one referrer name in private SharedPreferences. It is read through referrerName and is
 * written, removed or cleared, with each change saved by commit.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.SharedPreferences

object ReferrerStore {
    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private const val prefsFileName = "a"
    private const val REFERRER_KEY = "referrer_name"

    @JvmStatic
    val referrerName: String
        get() = prefs!!.getString(REFERRER_KEY, "")



    @JvmStatic
    fun init(context: Context) {
        // Only the first call opens the preferences. init must run before any other member, since
        // each one dereferences prefs or editor with !!.
        if (prefs == null) {
            prefs= context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
            editor = prefs!!.edit()
        }
    }

    @JvmStatic
    fun saveReferrer(referrerName: String) {
        editor!!.putString(REFERRER_KEY, referrerName)
        editor!!.commit()
    }

    @JvmStatic
    fun removeReferrer() {
        editor!!.remove(REFERRER_KEY)
        editor!!.commit()
    }

    @JvmStatic
    fun clearAll() {
        editor!!.clear()
        editor!!.commit()
    }
}
