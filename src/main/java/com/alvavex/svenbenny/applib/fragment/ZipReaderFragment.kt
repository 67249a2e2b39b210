/*
 * Shows unpacked local HTML content in a WebView inside a fragment. newInstance puts the content
 * path in the arguments. onCreate turns that path into a file URL, and onCreateView then sets up
 * the WebView and loads it, so onCreate must run first. The inner web view client keeps every
 * navigation inside the same WebView and tracks two flags about page loads. The content folder,
 * recovered from the URL, is written to shared preferences on resume and stop, and to the saved
 * state bundle.
 */
package com.alvavex.svenbenny.applib.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alvavex.svenbenny.applib.BaseIssueActivity
import com.alvavex.svenbenny.applib.R

class ZipReaderFragment : BaseFragment() {

    /**
     * Assigned in onCreateView; onActivityCreated relies on onCreateView having already run.
     */
    lateinit var webView: WebView

    /**
     * Only ZipWebViewClient callbacks change these two flags; onPageFinished shows how they reset.
     */
    private var initialLoad: Boolean = true
    private var redirected: Boolean = false

    /**
     * Set in onCreate from the fragment arguments; extractFolder returns a folder only when this
     * ends in index.html.
     */
    private var contentUrl: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(
                R.layout.zip_reader, container, false)
        webView = rootView
                .findViewById(R.id.webview_zip_reader)


        // Passing true also clears disk-cached files, so the content is read again each time the
        // view is created.
        webView.clearCache(true)

        val settings = webView.settings

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false)
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        settings.javaScriptEnabled = true
        // set a initial scale if the webpage is wider than the screen
        webView.setInitialScale(1)
        // zoom out to fit the page width
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        // uses the built in zoom controls
        settings.builtInZoomControls = true
        //remove the zoom controls
        settings.displayZoomControls = false
        settings.setSupportZoom(true)
        settings.allowFileAccess = true;
        settings.domStorageEnabled = true;
        // Keep the html javascript from reading other files or origins
        settings.setAllowFileAccessFromFileURLs(false)
        settings.setAllowUniversalAccessFromFileURLs(false)
        settings.setSupportMultipleWindows(true)
        settings.setAllowContentAccess(true)
        settings.setLoadsImagesAutomatically(true)
        if (Build.VERSION.SDK_INT >= 21) {
            settings.mixedContentMode = 0
         }
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        webView.webViewClient = ZipWebViewClient()
        webView.webChromeClient = WebChromeClient()

        webView.loadUrl(contentUrl)

        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        // Returning false leaves the long click unconsumed, so the WebView's own long-press
        // handling still runs after the chrome is toggled.
        webView.setOnLongClickListener {
            val baseIssueActivity = activity as BaseIssueActivity
            baseIssueActivity.toggleChromeVisibility()
            false
        }
        // This cast throws if the host activity is not a BaseIssueActivity, so only such an
        // activity may host this fragment.
        val baseIssueActivity = activity as BaseIssueActivity
        baseIssueActivity.setRefreshEnabled(false)

        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment was not created through newInstance with a non-null content path.
        contentUrl = arguments!!.getString(ARG_CONTENT_PATH)
        val prefix = contentUrl!!.substring(0, 7)
        if (prefix != "file://") {
            contentUrl = "file://" + contentUrl + "index.html"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the folder rather than the full URL; the value is null when the URL does not end
        // in index.html.
        outState.putString(IssueFragment.issueKey, extractFolder(contentUrl!!))
        super.onSaveInstanceState(outState)

    }

    inner class ZipWebViewClient : WebViewClient() {

        /**
         * Every URL, including followed links, is loaded in this WebView, and returning true stops
         * the system from handling it. Any navigation after the first one marks redirected.
         */
        override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
            if (!initialLoad) {
                redirected = true
            }
            initialLoad = false
            view.loadUrl(urlNewString)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            initialLoad = false
        }

        /**
         * After every finished page, redirected is false. initialLoad goes back to true only when
         * no redirect had been recorded; otherwise it stays false, as onPageStarted left it.
         */
        override fun onPageFinished(view: WebView, url: String) {

            if (!redirected) {
                initialLoad = true
            }

            if (!initialLoad || redirected) {
                redirected = false

            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            return super.shouldInterceptRequest(view, url)
        }
    }

    /**
     * Writes only while the view still exists, using the same key and value as onResume.
     */
    override fun onStop() {
        super.onStop()

        val sharedPref = activity!!
                .getSharedPreferences(IssueFragment.contentPrefsName, Context.MODE_PRIVATE)

        if (null != sharedPref) {
            if (null != contentUrl) {
                val view = view
                if (null != view) {
                    val editor = sharedPref.edit()
                    editor.putString(IssueFragment.issueKey,
                            extractFolder(contentUrl!!)).apply()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val sharedPref = activity!!
                .getSharedPreferences(IssueFragment.contentPrefsName, Context.MODE_PRIVATE)

        if (null != sharedPref) {
            if (null != contentUrl) {
                val view = view
                if (null != view) {
                    val editor = sharedPref.edit()
                    editor.putString(IssueFragment.issueKey,
                            extractFolder(contentUrl!!)).apply()
                }
            }
        }
    }

    /**
     * This is called because onAttach set setHasOptionsMenu(true); it hides the whole
     * menuItemGroup while this fragment is shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // hide the menu item group
        menu.setGroupVisible(R.id.menuItemGroup, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private val TAG = "h"
        private val ARG_CONTENT_PATH = "content_path"

        /**
         * Use this factory method to create a new instance of ZipReaderFragment.
         *
         * @param url content path passed as ARG_CONTENT_PATH
         * @return A new instance of ZipReaderFragment.
         */
        fun newInstance(url: String): ZipReaderFragment {
            val fragment = ZipReaderFragment()
            val args = Bundle()
            args.putString(ARG_CONTENT_PATH, url)
            fragment.arguments = args
            return fragment
        }

        private fun extractFolder(path: String): String? {
            val lastBit = path.substring(path.length - "index.html".length, path.length)
            return if (lastBit == "index.html") {
                val sb = StringBuilder(path)
                val subbed = sb.substring(0, path.length - "index.html".length)
                subbed.substring(
                        "file://".length, subbed.length)
            } else {
                null
            }
        }
    }


}
