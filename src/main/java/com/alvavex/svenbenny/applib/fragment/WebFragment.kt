/*
 * Hosts a WebView with back, forward, reload/stop and open-in-external-browser menu actions, and
 * configures it only after a FulfillmentService connection supplies the app config. onCreate binds
 * the service, and onServiceConnected stores the binder and config, fetching the config when the
 * service has none, then calls setupWebView. setupWebView requires webView to be non-null by then.
 * The inner WebClient sets the shared loading flag and keeps the menu items' enabled state and the
 * reload icon in step with page loads. onDestroy unbinds the same connection bound in onCreate.
 */
package com.alvavex.svenbenny.applib.fragment

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.UriDispatcher
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

/**
 * Base fragment class inherited from in order to display web content.
 */
open class WebFragment : BaseFragment() {

    /** Web view instance. */
    protected var webView: WebView? = null
    /** Web view menu. */
    protected var menu: Menu? = null
    /** Back menu item. */
    var backMenuItem: MenuItem? = null
    /** Forward menu item. */
    var forwardMenuItem: MenuItem? = null
    /** reload menu item **/
    var reloadMenuItem: MenuItem? = null
    /** True if the web view is loading. */
    var loading: Boolean = false
    /** App config. */
    protected var appConfig: AppConfig? = null
    /** Holds the service binder. */
    protected var serviceBinder: FulfillmentService.LocalBinder? = null
    /** Holds if the service is bound. */
    internal var serviceBound: Boolean = false

    /**
     * Keeps the menu and its three navigation items so WebClient can update them later; the
     * enabled state is set here only if the web view already exists, and otherwise the next page
     * event sets it.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.base_web_menu, menu)
        this.menu = menu

        backMenuItem = menu!!.findItem(R.id.web_menu_back_item)
        forwardMenuItem = menu.findItem(R.id.web_menu_forward_item)
        reloadMenuItem = menu.findItem(R.id.web_menu_reload_item)

        // Check if the browser can go back or forward and enable/disable the menu items accordingly.
        val thisWebView = webView
        if (thisWebView != null) {
            if (backMenuItem != null) {
                backMenuItem!!.isEnabled = thisWebView.canGoBack()
            }
            if (forwardMenuItem != null) {
                forwardMenuItem!!.isEnabled = thisWebView.canGoForward()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Without a web view, every item falls through to the default handling.
        val thisWebView = webView ?: return super.onOptionsItemSelected(item)

        if (item!!.itemId == R.id.web_menu_external_browser_item) {
            // Show the page in external web browser.
            val url = thisWebView.url ?: return true
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity!!.startActivity(intent)
            return true
        } else if (item.itemId == R.id.web_menu_back_item) {
            // Navigate to previous page.
            thisWebView.goBack()
            // This only disables the item; WebClient re-enables it when a later page starts or
            // finishes.
            if (!thisWebView.canGoBack()) {
                item.isEnabled = false
            }
            return true
        } else if (item.itemId == R.id.web_menu_forward_item) {
            // Navigate to further page.
            thisWebView.goForward()
            if (!thisWebView.canGoForward()) {
                item.isEnabled = false
            }
            return true
        } else if (item.itemId == R.id.web_menu_reload_item) {
            // One item serves as stop while a page loads and as reload otherwise; WebClient swaps
            // its icon to match.
            if (loading) {
                thisWebView.stopLoading()
            } else {
                thisWebView.reload()
            }
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Flags of 0 bind without auto-creating the service, so onServiceConnected runs only once
        // the service exists; onDestroy unbinds this same connection.
        activity!!.bindService(Intent(activity, FulfillmentService::class.java),
                serviceConnection,
                0)

        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // Forwards the lifecycle so the page's processing pauses and resumes with the fragment; a
        // null web view is skipped.
        val thisWebView = webView
        if (thisWebView != null) {
            thisWebView.onResume()
        }
    }

    override fun onPause() {
        super.onPause()

        val thisWebView = webView
        if (thisWebView != null) {
            thisWebView.onPause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the bindService call in onCreate and needs the activity to still be attached
        // here.
        activity!!.unbindService(serviceConnection)
    }

    /**
     * Setups the WebViewClient and enables some WebSettings.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected open fun setupWebView() {
        // Throws if webView has not been assigned; this runs from the service connection
        // callbacks.
        val thisWebView = webView!!

        // Assign a WebViewClient instance.
        thisWebView.webViewClient = createWebViewClient()

        // Wide viewport plus overview mode fit wide pages to the screen width, and the zoom
        // settings let the user zoom back in.
        thisWebView.settings.javaScriptEnabled = true
        thisWebView.settings.builtInZoomControls = true
        thisWebView.settings.setSupportZoom(true)
        thisWebView.settings.useWideViewPort = true
        thisWebView.settings.loadWithOverviewMode = true
    }

    /**
     * Creates a new [WebClient] instance, or overrides a new [WebViewClient] instance.
     * @return the WebViewClient instance.
     */
    protected open fun createWebViewClient(): WebViewClient {
        // Overridable so a subclass can supply its own client; setupWebView installs whatever this
        // returns.
        return WebClient()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AlvaVexActivity).setDrawerEnabled(false)
    }

    /**
     * Holds the connection to the service.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val localBinder = binder as FulfillmentService.LocalBinder
            this@WebFragment.serviceBinder = localBinder
            serviceBound = true
            appConfig = localBinder.service.appConfig
            // When the service holds no config yet, it is fetched asynchronously and the web view
            // is set up in the callback; either way setupWebView runs once per connection.
            if (appConfig == null) {
                localBinder.service.fetchAppConfig(object : ServicePlusCallbacks.AppConfigCallback {
                    override fun onAppConfigLoaded(appConfig: AppConfig?) {
                        // A failed fetch shows a toast but still continues, storing null and
                        // setting up the web view, so appConfig can stay null.
                        if (appConfig == null) {
                            Toast.makeText(context,
                                    R.string.unable_to_fetch_appconfig,
                                    Toast.LENGTH_LONG).show()

                        }

                        this@WebFragment.appConfig = appConfig

                        setupWebView()
                    }
                })
            } else {
                setupWebView()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the binding state is cleared; the web view and appConfig keep their current
            // values.
            serviceBinder = null
            serviceBound = false
        }
    }

    /**
     * Web client implementation.
     */
    open inner class WebClient : WebViewClient() {

        /**
         * URIs that UriDispatcher handles are consumed so the web view does not load them; all
         * others get the default behaviour.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            if (UriDispatcher.handleUri(uri, context)) {
                return true
            }

            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // Set before the icon swap so that a tap on the reload item during loading stops the
            // load instead of reloading.
            loading = true

            if (backMenuItem != null) {
                backMenuItem!!.isEnabled = webView!!.canGoBack()
            }
            if (forwardMenuItem != null) {
                forwardMenuItem!!.isEnabled = webView!!.canGoForward()
            }

            if (reloadMenuItem != null) {
                reloadMenuItem!!.setIcon(R.drawable.web_stop_button)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // Stop if the fragment is no longer attached to the activity.
            if (isDetached || !isAdded) {
                return
            }

            loading = false

            // The menu may not exist yet when the first page finishes; onCreateOptionsMenu then
            // sets the items' state from the web view.
            if (menu == null) {
                return
            }

            // Check if the browser can go back or forward and enable/disable the menu items accordingly.
            if (backMenuItem != null) {
                backMenuItem!!.isEnabled = webView!!.canGoBack()
            }
            if (forwardMenuItem != null) {
                forwardMenuItem!!.isEnabled = webView!!.canGoForward()
            }

            // Resets the icon from stop back to reload once the page has finished loading.
            if (reloadMenuItem != null && resources != null) {
                reloadMenuItem!!.setIcon(R.drawable.web_reload_button)
            }
        }
    }
}
