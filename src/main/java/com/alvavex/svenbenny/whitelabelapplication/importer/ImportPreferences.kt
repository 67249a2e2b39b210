package com.alvavex.svenbenny.whitelabelapplication.importer

/**
 * The import wizard's preferences: one entry per imported .mib file, keyed by its file name.
 */
object ImportPreferences {
    const val PREFS_NAME = "ImportPreferences"
}
