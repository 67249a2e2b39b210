/*
 * Checks VersionUpdater.checkForUpdate against the version stored in the svenbenny_update_prefs
 * preferences. Coming from a version below 5.4.0, it deletes the .downloaded markers of vertical
 * folders only in folders that hold issue.xml. In both tests it stores 8.1.5 as the new version.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VersionUpdaterTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("svenbenny_update_prefs", 0)

    @Before
    fun runTasksInPlace() {
        // Runs each AsyncTask's work directly on the calling thread, so checkForUpdate has
        // finished its file work when it returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /** A downloaded vertical's marker under my_issues; only folders with issue.xml are issues. */
    private fun marker(folder: String, isIssue: Boolean): File {
        // Builds my_issues/<folder>/verticals/v1/.downloaded under the app's downloads directory;
        // issue.xml is written only when isIssue is true.
        val issue = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/$folder")
        val vertical = File(issue, "verticals/v1").apply { mkdirs() }
        if (isIssue) File(issue, "issue.xml").writeText("<issue/>")
        return File(vertical, ".downloaded").apply { writeText("") }
    }

    /** An update from before 5.4.0 clears the issues' downloaded markers and stores the version. */
    @Test
    fun updateFromBeforeFiveFourClearsDownloadedMarkers() {
        prefs.edit().putString("svenbenny_version", "5.3.9").commit()
        val issueMarker = marker("spring", true)
        val otherMarker = marker("notes", false)

        VersionUpdater.checkForUpdate(app)

        assertFalse(issueMarker.exists())
        assertTrue(otherMarker.exists())
        assertEquals("8.1.5", prefs.getString("svenbenny_version", null))
    }

    /** From 5.4.0 on (compared by number, so 5.10.0 too) the markers stay. */
    @Test
    fun updateFromFiveFourOnKeepsMarkers() {
        val issueMarker = marker("spring", true)
        // Compared as text, 5.10.0 would sort below 5.4.0; the marker still existing shows a
        // numeric comparison. The same marker serves both rounds.
        for (version in listOf("5.4.0", "5.10.0")) {
            prefs.edit().putString("svenbenny_version", version).commit()
            VersionUpdater.checkForUpdate(app)
            assertTrue(version, issueMarker.exists())
            assertEquals("8.1.5", prefs.getString("svenbenny_version", null))
        }
    }
}
