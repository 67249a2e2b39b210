/*
 * Drives WhiteLabelActivity, inherited from MainScreenTest, through internal links sent with
 * newIntent and through a sign-in on the My Account WebView. It also covers the AppRater prompt,
 * including after the activity is rebuilt. beforeStart reports a connected Wi-Fi network before
 * start. The drawerRow and previewSpringIssue helpers poll with await until the UI they need
 * exists, then act on it.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import com.adi.communication.R
import com.alvavex.svenbenny.applib.rating.AppRater
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.IssuePreviewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/** Internal links, the My Account session and the rating prompt, from the launcher activity. */
class DeepLinkAndAccountTest : MainScreenTest() {
    /**
     * host is read afresh on each access because the rating test swaps activity for a new one.
     */
    private val host get() = activity.get()
    /**
     * as? yields null until the fragment is added, so awaits can poll it.
     */
    private val library get() = host.supportFragmentManager.findFragmentByTag(host.getString(R.string.issues_title)) as? ContainerFragment

    /** On Wi-Fi, as the library asks to show its catalogue. */
    override fun beforeStart() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))

    /** A tap on the drawer's row of that title, once the drawer lists it. */
    private fun drawerRow(title: String) {
        // The drawer's adapter is wrapped because the list has a header, which is why the click
        // position is row() + 1. Each row is a Triple whose second element is its title.
        val rows = (host.drawerList.adapter as android.widget.HeaderViewListAdapter).wrappedAdapter
        val row = { (0 until rows.count).indexOfFirst { (rows.getItem(it) as Triple<*, *, *>).second == title } }
        await { row() >= 0 }
        host.drawerList.performItemClick(null, row() + 1, 0)
        // This runs the fragment switch now, so the caller's assertions see the new screen.
        host.supportFragmentManager.executePendingTransactions()
    }

    @Test
    fun internalLinksWhileAboutShowsOpenTheIssuesPreviewAndTheLibraryLinkDoesNotCrash() {
        // The test waits until product 1002 is known, so the issue link can resolve to it.
        await { library?.isVisible == true && WhiteLabelManager.get()!!.products.findProduct(1002, 0) != null }
        drawerRow("About")
        assertEquals("About", host.supportFragmentManager.findFragmentById(R.id.content_frame)!!.tag)
        // The library link is sent while About shows; the test only needs it not to crash before
        // the issue link follows.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("internal://library")))
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/1002")))
        await { library?.childFragmentManager?.findFragmentByTag("preview") != null }
        val preview = library!!.childFragmentManager.findFragmentByTag("preview") as IssuePreviewFragment
        // The preview opens focused on the linked issue, inside the library, which is shown again.
        assertEquals(1002L, preview.arguments!!.getLong(IssuePreviewFragment.KEY_FOCUSED_PRODUCT_ID))
        assertTrue(library!!.isVisible)
    }

    @Test
    fun aMyAccountLoginOutlastsARestartOfTheService() {
        await { library?.isVisible == true }
        drawerRow("My Account")
        val web = host.supportFragmentManager.findFragmentByTag(host.getString(R.string.myaccount_title))!!.view as WebView
        await { shadowOf(web).lastLoadedUrl?.contains("/account") == true }
        // The account page, once the reader signs in, hands the app its session token.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "alvavex://myaccountview/login/reader-token")
        // A fresh service instance still reads the token, so the login must persist beyond the
        // service that received it.
        val restarted = Robolectric.buildService(FulfillmentService::class.java).create()
        try {
            assertEquals("reader-token", restarted.get().sessionToken)
        } finally {
            restarted.destroy()
        }
    }

    /** Opens the Spring Issue's preview and closes it, [times] times: each close is one rating event. */
    private fun previewSpringIssue(times: Int) {
        // Each pass taps the cell's image, waits for the preview, cancels its dialog, and waits
        // until the fragment is removed so the next pass starts clean.
        await { library?.view != null }
        val pager = library!!.view!!.findViewById<ViewPager>(R.id.viewPager)
        await { cells(pager).any { it.product?.title == "Spring Issue" } }
        repeat(times) {
            cells(pager).first { it.product!!.title == "Spring Issue" }.findViewById<View>(R.id.image).performClick()
            await { library!!.childFragmentManager.findFragmentByTag("preview")?.view != null }
            (library!!.childFragmentManager.findFragmentByTag("preview") as IssuePreviewFragment).dialog!!.cancel()
            await { library!!.childFragmentManager.findFragmentByTag("preview") == null }
        }
    }

    @Test
    fun afterAReopenFromTheLauncherTheRatingPromptShowsOnceOnTheNewActivity() {
        previewSpringIssue(1)
        // Back through the screens it went to, and once more to leave
        repeat(host.supportFragmentManager.backStackEntryCount + 1) { host.onBackPressed() }
        assertTrue(host.isFinishing)
        // The old activity is fully torn down before a new one is set up, as when the launcher
        // reopens the app.
        activity.pause().stop().destroy()
        activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup()
        // the event that reaches the brand's threshold, and one more within the prompt's 2 s delay
        previewSpringIssue(app.resources.getInteger(R.integer.brand_rate_events_until_prompt))
        // The 2 s idle runs the prompt's delayed display.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val prompts = ShadowDialog.getShownDialogs().filter { it.isShowing }
        assertEquals(1, prompts.size)
        // The walk goes down the ContextWrapper chain to the first Activity, which must be the new
        // host, not the destroyed one.
        assertSame(host, generateSequence(prompts[0].context) { (it as? ContextWrapper)?.baseContext }.first { it is Activity })
        assertTrue(texts(prompts[0].window!!.decorView).toString(), texts(prompts[0].window!!.decorView).contains("Do you enjoy Magazine?"))
        (prompts[0] as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    }

    @Test
    fun aLaunchThresholdIsMetByTheLaunchesOfTheApp() {
        // a brand's thresholds of one launch, this start, and one event
        AppRater.setThresholds(0, 1, 1)
        previewSpringIssue(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val prompts = ShadowDialog.getShownDialogs().filter { it.isShowing }
        assertEquals(1, prompts.size)
        (prompts[0] as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    }
}
