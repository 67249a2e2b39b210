/*
 * Gates actions on a product behind a server check that access has not been revoked, then carries
 * out the chosen action. checkAccess stores the activity, product, view and action code on the
 * shared singleton, shows a progress dialog and binds to FulfillmentService. Once the service is
 * connected, a callback is registered and an access request may be enqueued. When the callback
 * fires, the dialog is dismissed. A null result or revoked access unbinds without acting, and
 * revocation also deletes every downloaded product and shows the login dialog; otherwise
 * handleAction unbinds and runs the path for the stored action code.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.adi.communication.R
import com.alvavex.svenbenny.applib.InterstitialHelper
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import de.greenrobot.event.EventBus
import java.io.File

class ProductAccessController {
    var binder: FulfillmentService.LocalBinder? = null
    /**
     * Decides whether getActivity must unbind; it is set on connect and cleared on unbind or
     * disconnect.
     */
    var bound = false

    private var prefs: SharedPreferences? = null //SharedPreferences file to save a contained search term.
    private var editor: SharedPreferences.Editor? = null

    /**
     * These four fields hold the pending request from checkAccess. Because the controller is a
     * singleton, a second checkAccess before the callback arrives overwrites them, and the
     * callback then acts on the latest values.
     */
    private var activity: Activity? = null
    private var productInfo: ProductInfo? = null
    private var view: View? = null
    /**
     * Read by handleAction: 1 download, 2 read, 3 read or preview, 4 subscribe, 5 purchase, 6
     * share; any other value does nothing.
     */
    private var action: Int = 0

    private val connection = object : ServiceConnection {

        // Only a FulfillmentService.LocalBinder is expected here; the cast throws for any other
        // binder.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // We've bound to FulfillmentService, cast the IBinder and get FulfillmentService instance
            binder = service as FulfillmentService.LocalBinder

            bound = true

            val fulfillmentService = binder!!.service

            // Runs when the access check returns. It is registered as a listener and is also
            // passed to the AccessCheckCallback of any request this binding enqueues.
            val checkAccessCallback = object : ServicePlusCallbacks.CheckAccessCallback {
                override fun onCheckAccessLoaded(access: CheckAccess?) {
                    ProgressDialogManager.getInstance().dismissProgress()

                    // A null result is treated as no answer: the service is unbound and the
                    // requested action is dropped.
                    if (access == null) {
                        getActivity(activity)
                        return
                    }

                    // On revocation every downloaded product is deleted before the login dialog
                    // opens, and the stored action is not run.
                    if (access.access_revoked) {
                        updateProducts(1)

                        LoginWebDialog.getInstance()!!.show(activity!!)

                        getActivity(activity)
                        return
                    }

                    // Access is still valid, so the stored action runs; handleAction unbinds
                    // first.
                    handleAction(this@ProductAccessController)
                }
            }

            // Only one access check request is sent at a time; later callbacks wait for its result
            fulfillmentService.checkAccessListeners.add(checkAccessCallback)
            if (!fulfillmentService.accessLoading) {
                fulfillmentService.accessLoading = true
                fulfillmentService.backendService!!.getAccessRevokedCall()
                        .enqueue(FulfillmentService.AccessCheckCallback(fulfillmentService, checkAccessCallback))
            }
        }

        // After an unexpected disconnect, bound is false, so a later getActivity call does not try
        // to unbind.
        override fun onServiceDisconnected(name: ComponentName) {
            bound = false
            binder = null
        }

    }

    /**
     * The action does not run here but later, from the connection callback, after the access
     * check. BIND_AUTO_CREATE creates the service if it is not already running.
     */
    fun checkAccess(activity: Activity, productInfo: ProductInfo, view: View?, action: Int) {
        this.activity = activity
        this.productInfo = productInfo
        this.view = view
        this.action = action

        displayProgress(activity)
        activity.bindService(Intent(activity, FulfillmentService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Replaces the stored activity and unbinds only while bound, so calling it twice unbinds once.
     * The binding made by checkAccess therefore lasts until the check's result is handled.
     */
    fun getActivity(activity: Activity?) {
        this.activity = activity

        if (bound) {
            this.activity!!.unbindService(connection)
            bound = false
        }
    }

    private fun displayProgress(activity: Activity) {
        val progressDialogManager = ProgressDialogManager.getInstance()
        // A dialog that is already visible is kept instead of stacking a second one, so
        // overlapping checks show a single dialog.
        if (progressDialogManager.progressDialog != null && progressDialogManager.progressDialog!!.isShowing) {
            return
        }

        progressDialogManager.progressDialog = ProgressDialog(activity)
        // The dialog cannot be dismissed by back or an outside touch, so the user waits for the
        // check; it is dismissed in onCheckAccessLoaded.
        progressDialogManager.progressDialog!!.setCancelable(false)
        progressDialogManager.progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialogManager.progressDialog!!.setMessage(activity.resources.getString(R.string.library_check_revoke_dialog))
        progressDialogManager.progressDialog!!.show()
    }

    companion object {
        private val searchPrefsName = "search_file"
        private val searchedDataKey = "searched_data"

        private var sharedInstance: ProductAccessController? = null

        /**
         * Lazily created shared controller; the getter is synchronized, so concurrent first calls
         * still create only one instance.
         */
        val instance: ProductAccessController
            @Synchronized get() {
                if (sharedInstance == null) {
                    sharedInstance = ProductAccessController()
                }
                return sharedInstance!!
            }

        private fun handleAction(c: ProductAccessController) {
            // Unbinds before dispatching, whatever the action.
            c.getActivity(c.activity)

            when (c.action) {
                // Download
                1 -> {
                    // The badge is removed before the connectivity checks, so it disappears even
                    // when the download does not start.
                    removeBadge(c.productInfo, c.view)

                    if (!ConnectivityHelper.isConnected(c.activity!!)) {
                        Toast.makeText(c.activity, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                        return
                    }

                    // On a metered network the download is not started here. Instead the product
                    // is passed to DownloadAlertActivity as a parcelable and that confirmation
                    // screen is launched.
                    if (ConnectivityHelper.isMetered(c.activity!!)) {
                        val alertInfoBuilder = AlertActivityInfo.Builder()
                        alertInfoBuilder.titleResId = R.string.metered_download_dialog_title
                        alertInfoBuilder.messageResId = R.string.metered_download_dialog_text
                        alertInfoBuilder.positiveButtonResId = R.string.metered_download_dialog_positive_button
                        alertInfoBuilder.negativeButtonResId = R.string.metered_download_dialog_negative_button
                        alertInfoBuilder.putParcelable(DownloadAlertActivity.productKey, c.productInfo!!)
                                .launch(c.activity!!, DownloadAlertActivity::class.java)
                        return
                    }

                    if (c.productInfo != null) {
                        WhiteLabelManager.get()!!.startDownload(c.productInfo!!)

                        // An interstitial follows a started download when either ad flag is true;
                        // if both are true it is still shown once.
                        if (c.activity!!.resources.getBoolean(R.bool.adcolony_enabled)
                                || c.activity!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                            InterstitialHelper.instance.show()
                        }
                    }
                }

                // Share
                6 -> {
                    val shareIntent = c.productInfo!!.createShareIntent(c.activity!!)
                    c.activity!!.startActivity(Intent.createChooser(
                            shareIntent, c.activity!!.resources.getString(R.string.shareactionprovider_share_with_application)))
                }

                // Read
                2 -> {

                    removeBadge(c.productInfo, c.view)
                    loadIssue(c.productInfo!!)

                    // Clear the saved search term.
                    c.prefs = c.activity!!.getSharedPreferences(searchPrefsName, Context.MODE_PRIVATE)
                    c.editor = c.prefs!!.edit()
                    if (c.prefs!!.contains(searchedDataKey)) {
                        c.editor!!.remove(searchedDataKey)
                        c.editor!!.commit()
                    }

                    // init receives the activity before the read trigger is set.
                    ClickableAreaPreferences.init(c.activity)
                    ClickableAreaPreferences.setTriggerActionRead(1)

                    if (c.activity!!.resources.getBoolean(R.bool.adcolony_enabled)
                            || c.activity!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                        InterstitialHelper.instance.show()
                    }
                }
                // Read the issue, or show its preview
                3 -> {
                    // Only ready or paused issues open directly. Any other state posts an
                    // IssuePreviewEvent instead, and both branches remove the badge.
                    if (c.productInfo!!.state == ProductInfo.STATE_READY || c.productInfo!!.state == ProductInfo.STATE_PAUSED) {
                        loadIssue(c.productInfo!!)

                        // Clear the saved search term.
                        c.prefs = c.activity!!.getSharedPreferences(searchPrefsName, Context.MODE_PRIVATE)
                        c.editor = c.prefs!!.edit()
                        if (c.prefs!!.contains(searchedDataKey)) {
                            c.editor!!.remove(searchedDataKey)
                            c.editor!!.commit()
                        }

                        ClickableAreaPreferences.init(c.activity)
                        ClickableAreaPreferences.setTriggerActionRead(1)

                        // Same outcome as action 2: either flag shows one interstitial.
                        if (c.activity!!.resources.getBoolean(R.bool.adcolony_enabled)) {
                            InterstitialHelper.instance.show()
                        } else if (c.activity!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                            InterstitialHelper.instance.show()
                        }

                        removeBadge(c.productInfo, c.view)

                    } else {
                        val event = IssuePreviewEvent()
                        event.mProduct = c.productInfo
                        EventBus.getDefault().post(event)

                        removeBadge(c.productInfo, c.view)
                    }
                }
                // Subscribe
                4 -> {
                    // Applies to type 1 products when the brand forbids duplicate subscriptions.
                    // If a session token exists, the signed-in dialog replaces the popup and the
                    // badge stays.
                    if (c.productInfo!!.type == 1 && c.activity!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription)) {
                        if (FulfillmentService.instance!!.sessionToken != null) {
                            showSignedInDialog(c.activity!!)
                            return
                        }
                    }

                    EventBus.getDefault().post(SubscriptionPopupEvent())
                    removeBadge(c.productInfo, c.view)
                }

                // Purchase
                5 -> {
                    // Same guard as action 4, applied before the purchase event is posted.
                    if (c.productInfo!!.type == 1 && c.activity!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription)) {
                        if (FulfillmentService.instance!!.sessionToken != null) {
                            showSignedInDialog(c.activity!!)
                            return
                        }
                    }

                    EventBus.getDefault().post(PurchaseProductEvent(c.productInfo!!))
                    removeBadge(c.productInfo, c.view)
                }

                else -> {}
            }
        }

        /**
         * Iterates over a copy of the downloaded list and deletes each product through
         * WhiteLabelManager.
         */
        private fun updateProducts(productId: Int) {
            // Delete every downloaded product.
            val products = ArrayList<ProductInfo>(WhiteLabelManager.get()!!.loadDownloadedProducts()!!)
            if (products.size > 0) {
                for (product in products) {
                    WhiteLabelManager.get()!!.deleteProduct(product)
                }
            }
        }

        /**
         * The view is hidden only when one is given, but the RemoveBadgeEvent is posted in every
         * case, even with a null product.
         */
        private fun removeBadge(productInfo: ProductInfo?, view: View?) {
            if (view != null) {
                view.visibility = View.GONE
            }

            val productRemoveBadgeEvent = RemoveBadgeEvent()
            productRemoveBadgeEvent.setProduct(productInfo)
            EventBus.getDefault().post(productRemoveBadgeEvent)
        }

        private fun loadIssue(productInfo: ProductInfo) {
            val contentDirectory = FulfillmentService.instance!!.issuesDir
            // The path is built by plain string concatenation: with issuesDir "/data/issues/" and
            // id 42 it becomes "/data/issues/42.mib", so issuesDir must end with a separator.
            val issueFile = File(contentDirectory + productInfo.id + ".mib")

            // A local .mib file takes priority and is sent for decompression.
            if (issueFile.exists()) {
                val event = DecompressIssueEvent(issueFile.path, null)
                EventBus.getDefault().post(event)
                return
            }

            // Otherwise the stored issue directory and content URL are posted. TextUtils.isEmpty
            // is true for both null and empty, and in that case nothing is loaded.
            if (!TextUtils.isEmpty(productInfo.issueDirectory)) {
                val loadNewMIBEvent = LoadNewMIBEvent()
                loadNewMIBEvent.mMIBPath = productInfo.issueDirectory
                loadNewMIBEvent.mUrl = productInfo.contentUrl
                EventBus.getDefault().post(loadNewMIBEvent)
            }
        }

        /**
         * The dialog cannot be dismissed with back; its single button cancels it through the
         * shared CancelClickListener.
         */
        private fun showSignedInDialog(activity: Activity) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.resources.getString(R.string.title_subscription_signed_in))
            builder.setMessage(activity.resources.getString(R.string.message_subscription_signed_in))
                    .setCancelable(false)
                    .setPositiveButton(activity.resources.getString(R.string.button_subscription_signed_in), CancelClickListener.instance)
            builder.create().show()
        }
    }

    private class CancelClickListener
    // don't instantiate this class, use the static final instance instead.
    private constructor() : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }

        companion object {
            val instance = CancelClickListener()
        }
    }
}
