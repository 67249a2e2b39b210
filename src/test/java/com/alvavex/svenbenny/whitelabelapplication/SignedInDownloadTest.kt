package com.alvavex.svenbenny.whitelabelapplication

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.view.View
import android.webkit.WebView
import com.adi.communication.R
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** A download of a user signed in on the My Account page: its URL carries the session token. */
class SignedInDownloadTest : MainScreenTest() {

    override fun beforeStart() = setOnline(true)

    private fun setOnline(online: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @Test
    fun aSignedInDownloadPostsItsNotificationAndACancelStopsIt() {
        val host = activity.get()
        // the account page signs the reader in: it sends the app to its login link with the token
        host.switchFragment(host.getString(R.string.myaccount_title), 0)
        val web = { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.myaccount_title))?.view
                ?.findViewById<WebView>(R.id.myaccount_webview) }
        await { web()?.let { shadowOf(it).lastLoadedUrl } != null }
        shadowOf(web()!!).webViewClient.shouldOverrideUrlLoading(web(), "alvavex://myaccountview/login/reader-token")
        val manager = WhiteLabelManager.get()!!
        await { manager.products.findProduct(1001, 0)?.entitled == true && manager.downloadService != null }
        val issue = manager.products.findProduct(1001, 0)!!

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000) // the free space the download asks for
        setOnline(false) // the download waits for the network
        manager.startDownload(issue)
        val notifications = { shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications }
        await { notifications().any { shadowOf(it).contentTitle == "Sample Issue" } }

        ProductActionHelper.CancelClickListener(issue, null, host.supportFragmentManager).onClick(View(host))
        Robolectric.buildActivity(CancelAlertActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { issue.state == ProductInfo.STATE_ENTITLED && notifications().none { shadowOf(it).contentTitle == "Sample Issue" } }
        assertFalse(manager.downloadService!!.isDownloading(issue.contentUrl + "?session_token=reader-token"))
        assertFalse(File(issue.issueDirectory).exists())
    }
}
