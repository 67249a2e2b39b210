/*
 * Runs the main activity online against the backend and covers the launcher's drawer and library,
 * leaving with the back key, internal issue links, a download through to ready, grouped
 * download-failure notifications, an unpaid purchase through Google Play's purchase screen, and
 * cancelling a waiting download. Products are taken from the catalogue by id once loaded. Actions
 * go through ProductActionHelper's click listeners or WhiteLabelManager.startDownload. Downloads
 * need the download service bound and free space registered on StatFs, and every wait idles the
 * main looper through await.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.alvavex.standin.billing.PlayBillingStandIn
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.IssuePreviewFragment
import de.greenrobot.event.EventBus
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The launcher activity with the services it binds and the catalogue, the backend stand-in behind them. */
class WhiteLabelActivityTest : MainScreenTest() {

    /**
     * Connects Wi-Fi before the activity starts, so its first loads find a network.
     */
    override fun beforeStart() = setOnline(true)

    /**
     * Polls until the catalogue holds the product with this id and type 0, then returns that same
     * catalogue object, whose state later steps watch.
     */
    private fun product(id: Long): ProductInfo {
        await { WhiteLabelManager.get()!!.products.findProduct(id, 0) != null }
        return WhiteLabelManager.get()!!.products.findProduct(id, 0)!!
    }

    @Test
    fun theLauncherShowsTheDrawerAndTheLibraryWithTheStandInsIssues() {
        val host = activity.get()
        await { host.supportFragmentManager.findFragmentByTag("Library") is ContainerFragment }
        await { texts(host.window.decorView).contains("Sample Issue") }
        await { texts(host.window.decorView).contains("\$0.99") } // the store's price on the unowned Sample Issue's buy button
        // The drawer list wraps its adapter in a HeaderViewListAdapter; each wrapped item is a
        // Triple whose second element is the row's title.
        val items = (host.drawerList.adapter as android.widget.HeaderViewListAdapter).wrappedAdapter
        val drawer = (0 until items.count).map { (items.getItem(it) as Triple<*, *, *>).second }
        assertTrue(drawer.toString(), drawer.containsAll(listOf("Now Reading", "Library", "Favorites", "My Account", "About", "News")))
    }

    @Test
    fun theDrawersLibraryRowReturnsFromAnotherSectionToTheLibrary() {
        val host = activity.get()
        await { host.supportFragmentManager.findFragmentByTag("Library")?.isVisible == true }
        val rows = (host.drawerList.adapter as android.widget.HeaderViewListAdapter).wrappedAdapter
        // The +1 steps over one header row that precedes the wrapped adapter's items in the list's
        // positions.
        val row = { title: String -> (0 until rows.count).first { (rows.getItem(it) as Triple<*, *, *>).second == title } + 1 }
        // Goes to About and then back to Library, committing each switch so the content frame's
        // fragment can be read right after.
        for (title in listOf("About", "Library")) {
            host.drawerList.performItemClick(null, row(title), 0)
            host.supportFragmentManager.executePendingTransactions()
        }
        assertEquals("Library", host.supportFragmentManager.findFragmentById(com.adi.communication.R.id.content_frame)!!.tag)
    }

    @Test
    fun theBackKeyOnTheLibraryLeavesTheApp() {
        val host = activity.get()
        await { host.supportFragmentManager.findFragmentByTag("Library")?.isVisible == true }
        // Back through the screens it went to, and once more to leave
        repeat(host.supportFragmentManager.backStackEntryCount + 1) {
            // Each press is a down and an up event; with N back-stack entries the loop sends N+1
            // presses, so with none a single press finishes the activity.
            host.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            host.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        assertTrue(host.isFinishing)
    }

    @Test
    fun anInternalIssueLinkOpensThatIssuesPreview() {
        val host = activity.get()
        product(1002)
        // Delivers the link to the running activity as a new intent; the preview then appears as
        // the Library container's child, with issue 1002 as its focused product argument.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/1002")))
        val library = { host.supportFragmentManager.findFragmentByTag("Library") as? ContainerFragment }
        await { library()?.childFragmentManager?.findFragmentByTag("preview") != null }
        val preview = library()!!.childFragmentManager.findFragmentByTag("preview") as IssuePreviewFragment
        assertEquals(1002L, preview.arguments!!.getLong(IssuePreviewFragment.KEY_FOCUSED_PRODUCT_ID))
    }

    @Test
    fun downloadingAnIssueFromItsButtonEndsWithItReadableAndDownloaded() {
        val host = activity.get()
        val issue = product(1001)
        await { WhiteLabelManager.get()!!.downloadService != null }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000) // the free space the download asks for
        // The listener is called directly, with a fresh View as the click source.
        ProductActionHelper.DownloadClickListener(issue, null, host.supportFragmentManager).onClick(View(host))
        // downloaded and ready to read; the completion writes the issue's mib id after the state
        await { issue.state == ProductInfo.STATE_READY && File(issue.issueDirectory, "mib_id.txt").length() > 0 }
        assertTrue(MIBDownloadService.isIssueDownloaded(issue.issueDirectory!!))
        assertEquals("5001", File(issue.issueDirectory, "mib_id.txt").readText())
        // WhiteLabelDownloadNotifier, the service's notifier, told of the finished download.
        val notifications = { shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications }
        await { notifications().any { shadowOf(it).contentTitle == "Sample Issue" && shadowOf(it).contentText == "Ready to read" } }
    }

    @Test
    fun aTappedFailedGroupLeavesTheNextFailureOnItsOwn() {
        val spring = product(1002) // its archive, spring.zip, is not served: its download fails
        val sample = product(1001) // no free space registered: its download fails
        await { WhiteLabelManager.get()!!.downloadService != null }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Matches either a single failure (text "Download failed") or the group summary (title
        // "Downloads failed"), whichever is posted.
        val failed = { shadowOf(manager).allNotifications.firstOrNull { shadowOf(it).contentText == "Download failed" || shadowOf(it).contentTitle == "Downloads failed" } }
        WhiteLabelManager.get()!!.startDownload(spring)
        await { failed() != null }
        WhiteLabelManager.get()!!.startDownload(sample)
        // A second failure while the first is still shown posts them as a group titled "Downloads
        // failed".
        await { failed()?.let { shadowOf(it).contentTitle } == "Downloads failed" }
        // The user taps the group: the system opens its content intent and removes the auto-cancel notification.
        activity.newIntent(shadowOf(failed()!!.contentIntent).savedIntent)
        manager.cancelAll()
        shadowOf(Looper.getMainLooper()).idle()
        WhiteLabelManager.get()!!.startDownload(spring)
        // After the group was tapped, the next failure is posted on its own, titled with the
        // issue, rather than joining a group again.
        await { failed()?.let { shadowOf(it).contentTitle } == "Spring Issue" }
    }

    /**
     * Collects the result of each ProductPurchasedEvent posted on EventBus; the list is read and
     * written only under its own lock.
     */
    class Purchases {
        val results = ArrayList<Int>()

        fun onEvent(event: ProductPurchasedEvent) {
            synchronized(results) { results.add(event.mResult) }
        }
    }

    @Test
    fun aBuyButtonEndsUnpaid() {
        val host = activity.get()
        val issue = product(1002)
        // Buying needs the billing coordinator ready, with the Play billing service the base class
        // installs.
        await { BillingCoordinator.INSTANCE.isReady() }
        val purchases = Purchases()
        EventBus.getDefault().register(purchases)
        ProductActionHelper.BuyClickListener(issue, null, host.supportFragmentManager).onClick(View(host))
        // Google Play's purchase screen hands its result back to the activity.
        val request = shadowOf(host).lastIntentSenderRequest
        val screenIntent = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
        val screen = Robolectric.buildActivity(PlayBillingStandIn.PurchaseScreen::class.java, screenIntent).create().get()
        // onActivityResult is protected on Activity, so it is called by reflection with the
        // activity's request code and the screen's result code and intent.
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(host, request.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        await { synchronized(purchases.results) { purchases.results.isNotEmpty() } }
        EventBus.getDefault().unregister(purchases)
        assertEquals(listOf(2), purchases.results) // 2: the user cancelled
        // After the cancelled purchase, the issue is unentitled and still in STATE_NONE.
        assertFalse(issue.entitled)
        assertEquals(ProductInfo.STATE_NONE, issue.state)
    }

    @Test
    fun aCancelInTheCancelAlertResetsTheDownload() {
        val host = activity.get()
        val issue = product(1001)
        await { WhiteLabelManager.get()!!.downloadService != null }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000) // the free space the download asks for
        setOnline(false) // the download waits for the network
        WhiteLabelManager.get()!!.startDownload(issue)
        // startDownload sets STATE_DOWNLOADING at once, while the download still waits for the
        // network.
        assertEquals(ProductInfo.STATE_DOWNLOADING, issue.state)
        ProductActionHelper.CancelClickListener(issue, null, host.supportFragmentManager).onClick(View(host))
        // The cancel listener starts CancelAlertActivity; building that activity from the started
        // intent shows its dialog, whose positive button confirms the cancel.
        Robolectric.buildActivity(CancelAlertActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The cancel returns the issue to STATE_ENTITLED, removes its directory and leaves no
        // download running for its content URL.
        await { issue.state == ProductInfo.STATE_ENTITLED }
        assertFalse(File(issue.issueDirectory).exists())
        assertFalse(WhiteLabelManager.get()!!.downloadService!!.isDownloading(issue.contentUrl!!))
    }
}
