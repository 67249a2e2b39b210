package com.alvavex.svenbenny.whitelabelapplication

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.View
import com.adi.communication.R
import com.alvavex.svenbenny.applib.fragment.ZipReaderFragment
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.URL

/** An issue whose archive is HTML content (index.html, no issue.xml): the stand-in's Summer Issue, content type zip. */
class HtmlIssueTest : MainScreenTest() {

    override fun beforeStart() = setOnline(true)

    /** The grid cell of the issue on screen. */
    private fun cell(view: View, id: Long) = cells(view).firstOrNull { it.product?.id == id && it.product?.type == 0 }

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
        download()!!.performClick()
        // the catalogue's product (a reload of the library replaces it)
        val state = { WhiteLabelManager.get()!!.products.findProduct(1003, 0)!!.state }
        await { state() == ProductInfo.STATE_READY || state() == ProductInfo.STATE_FAILED }
        assertEquals(ProductInfo.STATE_READY, state())
        assertTrue(File(issue.issueDirectory, "index.html").exists())

        // A tap on its cover opens it as HTML content.
        await { cell(host.window.decorView, 1003)?.product?.state == ProductInfo.STATE_READY }
        cell(host.window.decorView, 1003)!!.findViewById<View>(R.id.image).performClick()
        val html = { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.non_mib_content_title)) as? ZipReaderFragment }
        await { html()?.isAdded == true }
        assertEquals("file://" + File(issue.issueDirectory, "index.html").path, html()!!.arguments!!.getString("content_path"))
    }
}
