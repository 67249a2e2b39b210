/*
 * Runs IssueMigrator end to end on one legacy issue. The test writes the old reader's SQLite
 * database with one issue row, copies a sample issue into a hidden folder under MIBs and marks
 * each vertical as downloaded. It then starts the migration from MainScreenTest's activity and
 * accepts the confirmation dialog. It waits until the old database file is gone, then checks the
 * outcome: the done message, the issue under issuesDir named by its slug as the only downloaded
 * product, ready to read, and the MIBs folder removed.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuemigration

import android.content.Context
import android.content.DialogInterface
import com.adi.communication.R
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.MainScreenTest
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import org.apache.commons.io.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The old reader's issues (its database and hidden issue folders) moved into the app's library. */
class IssueMigratorTest : MainScreenTest() {

    @Test
    fun aLegacyIssueOfTheCatalogueMovesIntoTheLibraryAsReadyToRead() {
        await { FulfillmentService.instance?.appConfigLoaded == true }
        val service = FulfillmentService.instance!!
        service.saveSessionToken("reader-token")
        // the old reader's database and the issue's hidden folder
        val db = app.openOrCreateDatabase("elMorro.sqlite", Context.MODE_PRIVATE, null)
        db.execSQL("create table issue (slug text, issueGUID text, title text)")
        // The slug 1001 names the issue's new folder, and the issueGUID matches the hidden
        // folder's name after its dot.
        db.execSQL("insert into issue values (?, ?, ?)", arrayOf("1001", "sample-2024-01", "Sample Issue"))
        db.close()
        val legacy = File(app.getExternalFilesDir(null), "MIBs/.sample-2024-01")
        FileUtils.copyDirectory(File("stubs/backend/issues/sample"), legacy)
        legacy.resolve("verticals").listFiles()!!.forEach { File(it, ".downloaded").createNewFile() } // all downloaded

        IssueMigrator(activity.get(), service.issuesDir!!).migrateIssues()
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { !app.getDatabasePath("elMorro.sqlite").exists() }

        assertEquals(app.getString(R.string.migration_done_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        val moved = File(service.issuesDir + "1001")
        assertEquals(listOf(moved.path), WhiteLabelManager.get()!!.loadDownloadedProducts()!!.map { it.localPath })
        assertEquals(ProductInfo.STATE_READY, ProductInfo(moved, app).state)
        assertFalse(legacy.parentFile.exists())
    }
}
