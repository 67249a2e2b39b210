package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.adi.communication.R
import com.alvavex.svenbenny.applib.fragment.IssueFragment
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryPagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The buttons of the library's cells, for a reader signed in with an account that owns the Sample Issue. */
class LibraryButtonsTest : MainScreenTest() {

    override fun beforeStart() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // signed in on an earlier run: the stand-in's reader-token account owns issue 1001
        app.getSharedPreferences("FulfillmentService", 0).edit().putString("session_token_key", "reader-token").commit()
    }

    private fun cells(view: View): List<ProductItemView> = when (view) {
        is ProductItemView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
        else -> emptyList()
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
        await { issue.state == ProductInfo.STATE_CANCELLED && File(issue.issueDirectory, "mib_id.txt").length() > 0 }
        assertTrue(MIBDownloadService.isIssueDownloaded(issue.issueDirectory!!))

        val read = button(R.id.read_button)
        assertEquals("Read", read.text.toString())
        read.performClick()
        host.supportFragmentManager.executePendingTransactions()
        val reader = host.supportFragmentManager.findFragmentById(R.id.content_frame) as IssueFragment
        assertEquals(issue.issueDirectory, reader.arguments!!.getString(IssueFragment.mibPathKey))
    }
}
