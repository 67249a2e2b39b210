package com.alvavex.svenbenny.whitelabelapplication

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import com.adi.communication.R
import com.alvavex.svenbenny.applib.fragment.ZipReaderFragment
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.URL

/** An issue whose archive is HTML content (index.html, no issue.xml): the stand-in's Summer Issue, content type zip. */
class HtmlIssueTest : MainScreenTest() {

    override fun beforeStart() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** The grid cell of the issue on screen. */
    private fun cell(view: View, id: Long): ProductItemView? = when {
        view is ProductItemView && view.product?.id == id && view.product?.type == 0 -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { cell(view.getChildAt(it), id) }.firstOrNull()
        else -> null
    }

    @Test
    fun anHtmlIssueDownloadsFromItsButtonAndOpensAsHtmlContent() {
        val host = activity.get()
        await { FulfillmentService.instance?.appConfigLoaded == true && WhiteLabelManager.get()!!.downloadService != null }
        // A reader who owns the Summer Issue: the library, loaded again, offers its download.
        FulfillmentService.instance!!.saveSessionToken("reader-token")
        WhiteLabelManager.get()!!.refreshLibrary(true)
        val download = { cell(host.window.decorView, 1003)?.findViewById<View>(R.id.download_button) }
        await { download()?.visibility == View.VISIBLE }
        val issue = cell(host.window.decorView, 1003)!!.product!!
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000) // the free space the download asks for
        // The system's DownloadManager fetches the whole archive (Robolectric's fetches nothing): done as the task asks it.
        val url = issue.contentUrl + "?session_token=reader-token"
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".download_${url.hashCode()}.mib")
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        val request = DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(file))
        app.getSharedPreferences("IssueDownloadTask.downloadIds", Context.MODE_PRIVATE).edit()
                .putLong(url, app.getSystemService(DownloadManager::class.java).enqueue(request)).commit()
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // The download button's listener (issue 14 gives download_button this one).
        ProductActionHelper.DownloadClickListener(issue, null, host.supportFragmentManager).onClick(download()!!)
        // the catalogue's product (a reload of the library replaces it)
        val state = { WhiteLabelManager.get()!!.products.findProduct(1003, 0)!!.state }
        await { state() == ProductInfo.STATE_CANCELLED || state() == ProductInfo.STATE_FAILED }
        assertEquals(ProductInfo.STATE_CANCELLED, state()) // downloaded and ready to read
        assertTrue(File(issue.issueDirectory, "index.html").exists())

        // A tap on its cover opens it as HTML content.
        await { cell(host.window.decorView, 1003)?.product?.state == ProductInfo.STATE_CANCELLED }
        cell(host.window.decorView, 1003)!!.findViewById<View>(R.id.image).performClick()
        val html = { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.non_mib_content_title)) as? ZipReaderFragment }
        await { html()?.isAdded == true }
        assertEquals("file://" + File(issue.issueDirectory, "index.html").path, html()!!.arguments!!.getString("content_path"))
    }
}
