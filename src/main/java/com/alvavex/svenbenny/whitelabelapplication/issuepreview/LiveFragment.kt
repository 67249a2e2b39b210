/*
 * Shows one configured live window in a web view. The fragment reads an index and a name from its
 * arguments, looks up that entry in the app config's live window list and loads its URL, with
 * remote PDFs handled separately. The same entry decides whether the external-browser menu item is
 * shown. That is applied both when the options menu is created and in setupWebView if a menu
 * already exists, so it holds whichever of the two runs later. Choosing the item opens the live
 * URL in another app.
 */
package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.fragment.WebFragment
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import de.greenrobot.event.EventBus

class LiveFragment : WebFragment() {

    /**
     * Position in appConfig.liveWindowData. It is set from the "index" argument and used for every
     * lookup, so the list must hold that index.
     */
    private var liveWindowIndex = 0
    private var windowName: String? = null
    private var viewCache: HashMap<Any?, Any?>? = null

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if (appConfig == null) {
            return
        }

        // Only a null appConfig is guarded. A null liveWindowData or an out-of-range index throws
        // here.
        val liveWindow = appConfig!!.liveWindowData!![liveWindowIndex]
        if (liveWindow.live_show_external_browser_button) {
            val item: MenuItem? = menu!!.findItem(R.id.web_menu_external_browser_item)

            if (item != null) {
                item.isVisible = true
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Returns true for this item even when appConfig is null and nothing opens, so the
        // superclass never handles it.
        return if (item!!.itemId == R.id.web_menu_external_browser_item) {
            if (appConfig != null) {
                val uri = Uri.parse(appConfig!!.liveWindowData!![liveWindowIndex].live_url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                activity!!.startActivity(intent)
            }
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflateView(R.layout.live_fragment, container!!, false)

        webView = root.findViewById<View>(R.id.live_webview) as WebView
        // Must be read before setupWebView runs, because that call looks up the live window by
        // this index.
        liveWindowIndex = arguments!!.getInt("index")
        windowName = arguments!!.getString("name")

        setupWebView()

        val title: String? = windowName
        val alvaVexActivity = activity as AlvaVexActivity

        val actionBar = (alvaVexActivity.supportActionBar)!!
        actionBar.setDisplayHomeAsUpEnabled(false)
        alvaVexActivity.toolbarTitle!!.visibility = View.VISIBLE
        alvaVexActivity.toolbarTitle!!.text = title
        actionBar.setDisplayShowTitleEnabled(false)
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(View.GONE))

        return root
    }

    override fun setupWebView() {
        super.setupWebView()
        if (appConfig == null) {
            return
        }

        // If menu is still null here, onCreateOptionsMenu shows the item once the menu is built.
        if (menu != null) {
            val liveWindow = appConfig!!.liveWindowData!![liveWindowIndex]

            if (liveWindow.live_show_external_browser_button) {
                val item = menu!!.findItem(R.id.web_menu_external_browser_item)
                if (item != null) {
                    item.isVisible = true
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                }
            }
        }

        val uri : Uri = Uri.parse(appConfig!!.liveWindowData!![liveWindowIndex].live_url)
        val endsWithPdf = uri.toString().substring(uri.toString().lastIndexOf(".") + 1) == "pdf"
        // Remote PDFs are shown through the Google Docs viewer
        if (endsWithPdf && (
                    uri.scheme == "http" ||
                    uri.scheme == "https" ||
                    uri.scheme == "www"
            )) {
            webView!!.loadUrl("http://docs.google.com/viewer?url=" + uri)
        }
        else {
            // Non-PDF URLs, and PDFs with other schemes such as file, are loaded unchanged.
            webView!!.loadUrl(appConfig!!.liveWindowData!![liveWindowIndex].live_url)
        }
    }

    fun clearCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * The cache is emptied after the view is torn down, so a recreated view starts without stale
     * entries.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object
}
