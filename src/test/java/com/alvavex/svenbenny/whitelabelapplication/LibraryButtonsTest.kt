package com.alvavex.svenbenny.whitelabelapplication

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.support.v4.view.ViewPager
import android.widget.Button
import com.adi.communication.R
import com.alvavex.svenbenny.applib.fragment.IssueFragment
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryPagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The buttons of the library's cells, for a reader signed in with an account that owns the Sample Issue. */
class LibraryButtonsTest : MainScreenTest() {

    override fun beforeStart() {
        setOnline(true)
        // signed in on an earlier run: the stand-in's reader-token account owns issue 1001
        app.getSharedPreferences("FulfillmentService", 0).edit().putString("session_token_key", "reader-token").commit()
    }

    /** The visible [id] button of the Sample Issue's cell on the library's tab on screen. */
    private fun button(id: Int): Button {
        val host = activity.get()
        val pager = { (host.supportFragmentManager.findFragmentByTag("Library") as? ContainerFragment)?.view?.findViewById<ViewPager>(R.id.viewPager) }
        val shown = { pager()?.let { p -> (p.adapter as? CategoryPagerAdapter)?.getItem(p.currentItem)?.view }
                ?.let { cells(it) }?.firstOrNull { it.product?.id == 1001L }?.findViewById<Button>(id) }
        await { shown()?.isShown == true }
        return shown()!!
    }

    @Test
    fun theOwnedIssuesDownloadButtonDownloadsItAndTheReadyCellsReadButtonOpensItInTheReader() {
        val host = activity.get()
        await { WhiteLabelManager.get()!!.downloadService != null }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000) // the free space the download asks for
        val download = button(R.id.download_button)
        assertEquals("Download", download.text.toString())
        download.performClick()
        val issue = WhiteLabelManager.get()!!.products.findProduct(1001, 0)!!
        // downloaded and ready to read; the completion writes the issue's mib id after the state
        await { issue.state == ProductInfo.STATE_READY && File(issue.issueDirectory, "mib_id.txt").length() > 0 }
        assertTrue(MIBDownloadService.isIssueDownloaded(issue.issueDirectory!!))

        val read = button(R.id.read_button)
        assertEquals("Read", read.text.toString())
        read.performClick()
        host.supportFragmentManager.executePendingTransactions()
        val reader = host.supportFragmentManager.findFragmentById(R.id.content_frame) as IssueFragment
        assertEquals(issue.issueDirectory, reader.arguments!!.getString(IssueFragment.mibPathKey))
    }

    @Test
    fun aSignedInDownloadPostsItsNotificationAndTheCellsCancelButtonStopsIt() {
        val manager = WhiteLabelManager.get()!!
        val issue = { manager.products.findProduct(1001, 0)!! }
        await { manager.downloadService != null && button(R.id.download_button).isShown }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000) // the free space the download asks for
        setOnline(false) // the download waits for the network
        manager.startDownload(issue()) // its URL carries the session token
        val notifications = { shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications }
        await { notifications().any { shadowOf(it).contentTitle == "Sample Issue" } }

        button(R.id.download_cancel_button).performClick()
        Robolectric.buildActivity(CancelAlertActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { issue().state == ProductInfo.STATE_ENTITLED && notifications().none { shadowOf(it).contentTitle == "Sample Issue" } }
        assertFalse(manager.downloadService!!.isDownloading(issue().contentUrl + "?session_token=reader-token"))
        assertFalse(File(issue().issueDirectory).exists())
    }
}
