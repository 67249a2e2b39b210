/*
 * Opens the app's private SharedPreferences file by its fixed name; preferences and editor are
 * null when no context is given. The single editor is created once at construction and shared by
 * all users of the instance.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.SharedPreferences

internal class PreferencesHelper(context: Context?)
{
    companion object Companion {
        private val PREFERENCES_NAME = "j"
    }

    val preferences = context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    val editor = preferences?.edit()

    private var context: Context? = context
}
