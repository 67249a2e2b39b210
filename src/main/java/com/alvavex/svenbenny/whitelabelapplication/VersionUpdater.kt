/*
 * Decides at startup whether stored downloads need cleanup, by comparing the version saved in
 * shared preferences with `MIN_VERSION`. Outdated data starts a background `VerticalCleanupTask`,
 * and "8.1.5" is then written as the current marker.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.os.Environment
import java.io.File

object VersionUpdater {

    private val PREFS_NAME = "svenbenny_update_prefs"
    private val VERSION_KEY = "svenbenny_version"
    private val MIN_VERSION = Version(5, 4, 0)

    // Clears the downloaded markers of verticals when updating from a version older than MIN_VERSION.
    @JvmStatic
    fun checkForUpdate(context: Context) {
        val versionPrefs = context.getSharedPreferences(PREFS_NAME, 0)
        var lastVersion: String? = versionPrefs.getString(VERSION_KEY, null)

        // A first run is treated as "0.0.0", which is below 5.4.0, so cleanup still runs.
        if (lastVersion == null) {
            versionPrefs.edit().putString(VERSION_KEY, "8.1.5").apply()
            lastVersion = "0.0.0"
        } else if (lastVersion == "8.1.5") {
            return
        }

        // Example: a stored "5.3.9" compares below 5.4.0 at the minor part and triggers cleanup,
        // while "6.0.0" skips it.
        val version = Version(lastVersion)

        if (version.compareVersion(MIN_VERSION) < 0) {
            val externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

            if (externalFilesDir == null) {
                // Returning here leaves an older stored version untouched, so the check repeats on
                // the next launch.
                return
            }

            val libraryPath = externalFilesDir.absolutePath + File.separator + "my_issues"
            val verticalCleanupTask = VerticalCleanupTask(libraryPath)

            verticalCleanupTask.execute()
        }

        versionPrefs.edit().putString(VERSION_KEY, "8.1.5").apply()
    }

    class Version : Comparable<Version> {

        private var major: Int
        private var minor: Int
        private var maintenance: Int

        constructor(version: String) {
            // Expects at least three dot-separated integers; fewer parts or non-numeric parts
            // throw instead of giving a default.
            val elements = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            major = Integer.parseInt(elements[0])
            minor = Integer.parseInt(elements[1])
            maintenance = Integer.parseInt(elements[2])
        }

        constructor(major: Int, minor: Int, maintenance: Int) {
            this.major = major
            this.minor = minor
            this.maintenance = maintenance
        }

        override fun compareTo(other: Version): Int {
            return compareVersion(other)
        }

        /**
         * Compares major, then minor, then maintenance; the first part that differs decides, as -1
         * or 1.
         */
        fun compareVersion(another: Version): Int {
            if (major != another.major) {
                return if (major < another.major) -1 else 1
            } else if (minor != another.minor) {
                return if (minor < another.minor) -1 else 1
            } else if (maintenance != another.maintenance) {
                return if (maintenance < another.maintenance) -1 else 1
            } else {
                return 0
            }
        }

        /**
         * Two versions are equal only when all three parts match, which agrees with
         * `compareVersion` returning 0.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            val version = other as Version?

            if (maintenance != version!!.maintenance) return false
            return if (major != version.major) false else minor == version.minor
        }
    }
}
