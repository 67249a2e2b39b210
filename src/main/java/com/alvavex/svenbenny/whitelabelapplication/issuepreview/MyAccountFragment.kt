package com.alvavex.svenbenny.whitelabelapplication.issuepreview

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.adi.communication.R
import com.google.gson.Gson
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragment.WebFragment
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager
import de.greenrobot.event.EventBus
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.regex.Pattern

class MyAccountFragment : WebFragment() {
    private var cache4: HashMap<*, *>? = null

    // User agent of the web view before it was replaced by the service's one
    private var userAgent: String? = null

    /**
     * Assigned only on a login whose config has a promotion, and not cleared afterwards, so it
     * stays set for any later login in this fragment.
     */
    private var dialogMessage: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        showTitle(R.string.myaccount_title)
        setHasOptionsMenu(true)
        // Requires a non-null container; a null one throws here.
        val view = inflateView(R.layout.myaccount_fragment, container!!, false)

        webView = view.findViewById<View>(R.id.myaccount_webview) as WebView
        setupWebView()
        return view
    }

    protected override fun setupWebView() {
        super.setupWebView()
        // Saved before it is overwritten so onPageFinished can restore it.
        userAgent = webView!!.settings.userAgentString
        webView!!.settings.userAgentString = FulfillmentService.instance!!.userAgent
        // Without a config the view is set up but no page loads and the shown flag is not written.
        if (appConfig == null) return
        val url = appConfig!!.myAccountViewUrl
        val params =
            HashMap<String, String?>()
        // A null token still becomes a key; appendQuery writes it as "session_token=" with an
        // empty value.
        params[sessionTokenKey] = FulfillmentService.instance!!.sessionToken
        params[hardwareIdKey] = FulfillmentService.instance!!.getAppUuid()
        params[brandIdKey] = getString(R.string.brand_id)
        if (hasPromotionInConfig()) {
            params[promoCodeKey] = appConfig!!.promotionCode!!
        }
        // Flag the very first launch of the account view to the page
        if (appConfig!!.isMyAccountViewInitialLaunch) {
            val prefs = activity!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val shown = prefs.getBoolean(hasBeenShownKey, false)
            if (!shown) {
                params[initialLaunchKey] = "1"
            }
        }
        // The flag is written after every load, whether or not the config option is on, so
        // initial_launch is sent at most once while the preference holds.
        webView!!.loadUrl(appendQuery(url, params))
        activity!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            .putBoolean(hasBeenShownKey, true).apply()
    }

    protected override fun createWebViewClient(): WebViewClient {
        return MyAccountWebViewClient()
    }

    fun clearCache() {
        if (cache4 != null) {
            cache4!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    private fun hasPromotionInConfig(): Boolean {
        // Serializes the whole config with Gson and checks only for a "promotion" key under
        // "subscription_api". A parse failure is logged and counts as no promotion.
        val json = Gson().toJson(appConfig)
        try {
            val jsonObj = JSONObject(json)
            if (jsonObj.has("subscription_api")) {
                val subscriptionObj = jsonObj.getJSONObject("subscription_api")
                if (subscriptionObj.has("promotion")) {
                    return true
                }
            }
        } catch (e: JSONException) {
            Logger.e(logTag2, e.message)
        }

        return false
    }

    /**
     * A single stateless listener shared by every dialog; OK only closes the dialog.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
        }
    }

    private fun showMessageDialog() {
        val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        builder.setTitle(resources.getString(R.string.brand_app_name))
        builder.setMessage(dialogMessage)
        builder.setPositiveButton(getString(android.R.string.ok), MyAccountFragment.DismissListener)
        val dialog = builder.create()
        dialog.show()
    }

    protected inner class MyAccountWebViewClient : WebFragment.WebClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith(submitUrlPrefix)) {
                // Returning false lets the WebView load the link itself.
                if (appConfig == null) return false
                val matchResult = submitUrlPattern!!.matcher(url)
                if (!matchResult.matches()) return false
                val code = matchResult.group(1)
                val params =
                    HashMap<String, String?>()
                params[sessionTokenKey] = FulfillmentService.instance!!.sessionToken!!
                params[hardwareIdKey] = FulfillmentService.instance!!.getAppUuid()
                params[brandIdKey] = this@MyAccountFragment.getString(R.string.brand_id)
                params[codeKey] = code
                if (hasPromotionInConfig()) {
                    params[promoCodeKey] = appConfig!!.promotionCode!!
                }
                webView!!.settings.userAgentString = FulfillmentService.instance!!.userAgent
                val newUrl = appConfig!!.myAccountViewUrl
                webView!!.loadUrl(appendQuery(newUrl, params))
                return true
            }

            if (url.startsWith(loginUrlPrefix)) {
                if (appConfig == null) return false
                val matchResult = loginUrlPattern!!.matcher(url)
                if (!matchResult.matches()) return false
                // Unlike submit, the token comes from the link, e.g. ".../login/tok123" gives
                // "tok123".
                val sessionToken = matchResult.group(1)
                val params =
                    HashMap<String, String>()
                params[sessionTokenKey] = sessionToken
                params[hardwareIdKey] = FulfillmentService.instance!!.getAppUuid()
                params[brandIdKey] = this@MyAccountFragment.getString(R.string.brand_id)
                if (hasPromotionInConfig()) {
                    params[promoCodeKey] = appConfig!!.promotionCode!!
                    dialogMessage = appConfig!!.promotionMessage
                }
                webView!!.settings.userAgentString = FulfillmentService.instance!!.userAgent
                val newUrl = appConfig!!.myAccountViewUrl
                webView!!.loadUrl(appendQuery(newUrl, params))
                // The token is saved only after the reload has started, so that reload uses the
                // link's token directly.
                serviceBinder!!.service.saveSessionToken(sessionToken)
                WhiteLabelManager.get()!!.resetProducts()
                WhiteLabelManager.get()!!.refreshLibrary(false)
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
                // The dialog shows only for a non-empty message.
                if (dialogMessage != null && dialogMessage!!.length > 0) {
                    showMessageDialog()
                }
                return true
            }
            if (url.startsWith(logoutUrl)) {
                serviceBinder!!.service.saveSessionToken(null)

                // Entitled products of type 0 go back to STATE_NONE before the library is reset
                // and refreshed.
                for (productInfo in WhiteLabelManager.get()!!.products) {
                    if (productInfo.type == 0) {
                        if (productInfo.state == ProductInfo.STATE_ENTITLED) {
                            productInfo.state = ProductInfo.STATE_NONE
                        }
                    }
                }
                WhiteLabelManager.get()!!.resetProducts()
                WhiteLabelManager.get()!!.refreshLibrary(false)
                // Logout does not reload the page; it sets the agent and leaves the account view.
                webView!!.settings.userAgentString = FulfillmentService.instance!!.userAgent
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
                return true
            }
            if (url.startsWith(closeUrl)) {
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
                return true
            }
            // Any other link falls through to the base client.
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Puts back the agent saved in setupWebView once each page ends.
            webView!!.settings.userAgentString = userAgent
        }
    }

    companion object {

        private val logTag2 = "g"

        private val loginUrlPrefix = "alvavex://myaccountview/login/"
        private val logoutUrl = "alvavex://myaccountview/logout"
        private val closeUrl = "alvavex://myaccountview/close"
        private val sessionTokenKey = "session_token"
        private val initialLaunchKey = "initial_launch"
        private val hardwareIdKey = "hardware_id"
        private val promoCodeKey = "promo_code"
        private val brandIdKey = "brand_id"
        private val submitUrlPrefix = "alvavex://myaccountview/submit/"
        private val codeKey = "code"

        private val prefsName = "g"
        private val hasBeenShownKey = "has_been_shown"

        /**
         * Each pattern must match the whole URL and needs at least one character after the prefix;
         * the group captures the rest, slashes included.
         */
        private val loginUrlPattern = Pattern.compile("^" + loginUrlPrefix + "(.+)$")
        private val submitUrlPattern = Pattern.compile("^" + submitUrlPrefix + "(.+)$")

        private fun appendQuery(
            url: String?,
            params: Map<String, String?>
        ): String? {
            var queryString = ""
            if (params.isEmpty()) return url
            if (url == null) return null

            // A url already holding "?" gets "&" unless it already ends with one; otherwise "?"
            // starts the query.
            if (url.contains("?")) {
                if (!url.endsWith("&")) queryString += "&"
            } else {
                queryString += "?"
            }
            for ((key, value) in params) {
                // The first pair needs no separator because queryString already ends with "?" or
                // "&"; later pairs get "&".
                if (queryString.isEmpty() || queryString.endsWith("&") || queryString.endsWith("?")) {
                } else {
                    queryString += "&"
                }
                // A null value becomes an empty value after "=", not a missing key.
                queryString += key + "=" + (value?.let { URLEncoder.encode(it, "UTF-8") } ?: "")
            }
            return url + queryString
        }
    }
}
