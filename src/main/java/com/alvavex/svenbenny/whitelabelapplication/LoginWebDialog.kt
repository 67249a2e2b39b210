/*
 * Shows a dialog that cannot be cancelled, whose WebView opens the initial page on a server host
 * picked from a resource string, with brand_id and hardware_id as query parameters. One shared
 * instance comes from getInstance. show is called with the hosting activity and registers a
 * lifecycle callback that releases everything when that activity is destroyed. After each finished
 * page, the WebView client hides the spinner and checks the exit-login flag in LoginPreferences;
 * it may then revoke downloaded products or post a SearchPageEvent. Load errors swap in a blank
 * page and show a retry alert.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.adi.communication.R
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent
import com.alvavex.svenbenny.mibkit.utils.LinkHandlingWebViewClient
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MibUtils
import de.greenrobot.event.EventBus
import java.util.ArrayList
import java.util.HashMap

/**
 * Dialog that loads the initial page (login page) in WebView.
 * Before loading page, generate url parameters to be passed.
 */
internal class LoginWebDialog {
    /**
     * These fields stay null until show runs and are set back to null by releaseOnDestroy, so the
     * getters return null before the first show and after the owning activity is destroyed.
     */
    private var dialog: Dialog? = null
    private var errorDialog: AlertDialog? = null
    private var activity: Activity? = null
    private var webView: WebView? = null
    private var url: String? = null
    private var loginPreferences: LoginPreferences? = null
    private var contextHolder: ContextHolder? = null
    /**
     * This is true when either of the two store-specific single-issue flags is set; it picks which
     * branch onPageFinished takes on exit.
     */
    private var isSingleIssueApp = false

    /** The login dialog and its error dialog, for the activity to close when it pauses. */
    val loginDialog: Dialog?
        get() = dialog
    val alertDialog: AlertDialog?
        get() = errorDialog

    /**
     * Each call rebuilds the dialog and WebView and overwrites every field, so only the most
     * recent activity's dialog is tracked. Each call also adds its own lifecycle callback.
     */
    fun show(activity: Activity) {
        this.activity = activity
        // The callback is registered before anything is built, so a destroy of this activity
        // always finds the fields it has to release.
        activity.application.registerActivityLifecycleCallbacks(releaseOnDestroy(activity))

        dialog = Dialog(activity, R.style.LoginDialogStyle)

        // Back presses and outside taps do not close the dialog; only the exit path in
        // onPageFinished or the owner's destruction dismisses it.
        with(dialog!!){
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setContentView(R.layout.login_dialog)
        }

        isSingleIssueApp = activity.resources.getBoolean(R.bool.is_single_issue_app_google) || activity.resources.getBoolean(R.bool.is_single_issue_app_amazon)

        loginPreferences = LoginPreferences(activity)

        // holds the context used to pick the server host
        contextHolder = ContextHolder(activity)

        // url parameters passed to the initial page
        val urlParameters: MutableMap<String, String> = HashMap()
        urlParameters.put("brand_id", activity.resources.getString(R.string.brand_id))
        val deviceId: String = loginPreferences!!.deviceId
        urlParameters.put("hardware_id", deviceId)

        val context: Context? = contextHolder!!.context
        // The value of debug_use_beta_server picks the host: "0", "1" and "2" each have their own
        // host. The string is read again for each test. initialPagePath is then appended, so "1"
        // gives the beta host followed by initial_page.
        url = (if (context!!.getResources().getString(R.string.debug_use_beta_server)
                == "0") {
            "https://publish.platform.example/"
        } else if (context!!.getResources().getString(R.string.debug_use_beta_server)
                == "1") {
            "https://beta-publish.platform.example/"
        } else if (context!!.getResources().getString(R.string.debug_use_beta_server)
                == "2") {
            "https://alpha-publish.platform.example/"
        } else {
            // "5" and any other value
            "https://staging-publish.platform.example/"
        }) + initialPagePath


        // brand_id and hardware_id are added as query parameters; they come from a HashMap, so
        // their order in the URL is not fixed.
        url = MibUtils.appendQueryParams(url, urlParameters)
        webView = dialog!!.findViewById(R.id.login_dialog_webview)

        webView!!.setBackgroundColor(activity.resources.getColor(android.R.color.white))

        val loadingProgress = dialog!!.findViewById<ProgressBar>(R.id.login_dialog_loading_progress)

        webView!!.setWebViewClient(object : LinkHandlingWebViewClient(activity, 0) {
            private val NOTHING = 0
            private val PAGE_STARTED = 1
            private val URL_OVERRIDDEN = 2
            // Holds the most recent navigation event. It decides whether the current finish
            // belongs to a page whose start was seen.
            private var loadState = NOTHING

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadState = PAGE_STARTED
            }

            // If a navigation is overridden after a start, the next onPageFinished sees
            // URL_OVERRIDDEN and leaves the spinner visible; it is hidden only after a start that
            // is followed directly by a finish.
            override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
                loadState = URL_OVERRIDDEN
                return super.shouldOverrideUrlLoading(view, urlNewString)
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (loadState == PAGE_STARTED) {
                    loadingProgress.visibility = View.GONE
                }


                // The exit flag is cleared straight away, so the exit steps run once even if more
                // pages finish afterwards.
                if (loginPreferences!!.isExitLogin) {

                    loginPreferences!!.isExitLogin = false

                    /* cancel login */
                    dialog?.let {
                        if(it.isShowing){
                            it.dismiss()
                        }
                    }

                    // For apps that are not single-issue, with the initial page enabled: a saved
                    // session ends here, and otherwise the revoke flag can delete all downloaded
                    // products.
                    if (!isSingleIssueApp && activity!!.resources.getBoolean(R.bool.app_enable_initial_page))
                    {
                        // we are saved?
                        if (loginPreferences!!.sessionToken?.length ?: 0 > 0)
                        {
                            return
                        }

                        if (loginPreferences!!.isRevokeIssues)
                        {
                            loginPreferences!!.isRevokeIssues = false

                            // revoke products
                            val productsList = ArrayList(WhiteLabelManager.get()!!.loadDownloadedProducts().orEmpty())
                            if (productsList.size > 0)
                            {
                                for (productToRevoke in productsList)
                                {
                                    WhiteLabelManager.get()!!.deleteProduct(productToRevoke)
                                }
                            }
                        }
                    }
                    else if (isSingleIssueApp)
                    {
                        // Single-issue apps only open the search page, by posting on the default
                        // EventBus, and only when a non-empty session token exists.
                        if (activity!!.resources.getBoolean(R.bool.app_enable_initial_page))
                        {
                            if (loginPreferences != null)
                            {
                                // we are saved?
                                if (loginPreferences!!.sessionToken?.length ?: 0 > 0)
                                {
                                    // go to search page
                                    val searchPageEvent = SearchPageEvent()
                                    searchPageEvent.show = true
                                    EventBus.getDefault().post(searchPageEvent)
                                }
                            }
                        }
                    }
                }
            }

            // The blank page replaces the WebView's own error page. Each error builds a new alert,
            // and its single button reloads the full URL, query parameters included, then closes
            // the alert.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                webView!!.loadUrl("about:blank")
                errorDialog = AlertDialog.Builder(activity!!).create()

                errorDialog!!.run{
                    setTitle(activity!!.resources.getString(R.string.no_internet_dialog_error_title))
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    setMessage(activity!!.resources.getString(R.string.no_internet_dialog_error_message))
                    setButton(DialogInterface.BUTTON_POSITIVE,activity!!.resources.getString(R.string.no_internet_dialog_error_button)) {dialog, which ->
                        webView!!.loadUrl(url)
                        dialog.dismiss()
                    }
                    show()
                }

                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        })

        // When the page asks for a custom view, the page URL is also opened with an ACTION_VIEW
        // intent, so another app can show it.
        webView!!.setWebChromeClient(object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                super.onShowCustomView(view, callback)
                activity!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        })

        val webSettings = webView!!.getSettings()

// Zoom Settings
        webSettings.apply {
            // Only when the override flag is set does the page start at 100% scale and fit its
            // wide viewport; zoom controls are enabled in every case.
            if (activity.resources.getBoolean(R.bool.override_zoom_in_web_activity)) {
                webView!!.setInitialScale(100)
                useWideViewPort = true
                loadWithOverviewMode = true
            }
            javaScriptEnabled = true

            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            allowFileAccess = true
            domStorageEnabled = true
        }

        // The load is started before the dialog is shown, so the page is already loading while the
        // spinner is visible.
        webView!!.loadUrl(url)

        dialog!!.show()

    }

    /**
     * The callback reacts only to the destruction of owner and unregisters itself at that point.
     * If a later show has moved activity to a different owner, it stops before clearing anything,
     * so the newer dialog survives.
     */
    private fun releaseOnDestroy(owner: Activity): Application.ActivityLifecycleCallbacks =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(destroyed: Activity) {
                if (destroyed !== owner) return
                owner.application.unregisterActivityLifecycleCallbacks(this)
                if (activity !== owner) return
                errorDialog?.dismiss()
                dialog?.dismiss()
                errorDialog = null
                dialog = null
                webView?.destroy()
                webView = null
                contextHolder = null
                loginPreferences = null
                activity = null
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        }


    companion object {

        private val initialPagePath = "initial_page"

        @Volatile
        private var instance: LoginWebDialog? = null


        /**
         * This uses double-checked locking on the class, with a volatile field, so concurrent
         * first calls still create only one instance.
         */
        fun getInstance(): LoginWebDialog? {
            if (instance == null) {
                synchronized(LoginWebDialog::class.java) {
                    if (instance == null)
                        instance = LoginWebDialog()
                }
            }
            return instance
        }

    }

}
