/*
 * Turns taps and toggles on library product buttons into actions on that product. Each click
 * listener stores a numeric state (1 download, 2 read, 3 badge, 4 subscribe, 5 buy, 6 share, 7
 * preview), plus its product, badge, fragment manager, view and context, in fields of this single
 * object. performState then reads those fields and branches on the state. The read, badge and
 * preview listeners first compare the issue's stored mib id with the product's. On a mismatch,
 * showDownloadDialog lets the user read the stored copy, which resumes performState later, or
 * download the update. Most actions end by posting EventBus events for other components to handle,
 * so performState must only run after a listener has filled the shared fields.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.rating.AppRater
import com.alvavex.svenbenny.applib.scheduling.ConnectivityHelper
import com.alvavex.svenbenny.mibkit.interfaces.ArchiveHost
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaPreferences
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.library.LibraryDialogDismisser
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileInputStream
import kotlin.text.Charsets
import org.apache.commons.io.FileUtils

/**
 * The object keeps a View, a Context and an Activity in static fields, which lint reports as a
 * leak; the annotation silences that check.
 */
@SuppressLint("StaticFieldLeak")
object ProductActionHelper {
  // Last clicked product button
  lateinit var view: View

  /**
   * Set from the clicked view by every listener except CancelClickListener; performState and the
   * download dialog dereference it with !!, so they need a prior click.
   */
  private var context: Context? = null

  /**
   * Derived from context through ContextHelper; openProductContent checks it for null, while the
   * listeners dereference it with !!.
   */
  private var activity: Activity? = null
  /**
   * Shared with the listeners: their constructors and their onClick methods both overwrite it, so
   * it always holds the product of the most recently built or clicked listener.
   */
  var product: ProductInfo? = null
  var badgeView: View? = null
  /**
   * 0 until the first click and matches no branch of performState; listeners set 1 to 7 before
   * dispatching.
   */
  var state: Int = 0

  /**
   * Read only by the read and badge branches, to dismiss library folders before an issue opens.
   */
  var fragmentManager: android.support.v4.app.FragmentManager? = null

  /**
   * Preferences file and key whose stored search data the read and badge branches delete before
   * opening an issue.
   */
  private val prefsFileName = "search_file"
  private val searchedDataKey = "searched_data"

  private var prefs: SharedPreferences? = null
  private var prefsEditor: SharedPreferences.Editor? = null
  /**
   * Rebuilt from the current context on every click; its logout type decides whether access is
   * checked first.
   */
  private var mibUtils: LogoutPreferences? = null

  /**
   * Hides the badge if one is given, and always posts RemoveBadgeEvent, even for a null product,
   * so listeners of the event can clear their own state.
   */
  fun removeBadge(product: ProductInfo?, badgeView: View?) {
    if (badgeView != null) {
      badgeView.visibility = View.GONE
    }
    val removeBadgeEvent = RemoveBadgeEvent()
    removeBadgeEvent.product = product
    EventBus.getDefault().post(removeBadgeEvent)
  }

  /**
   * issuesDir is concatenated without adding a separator, e.g. "/data/issues/" and id 42 give
   * "/data/issues/42.mib". An existing archive is posted for decompression. Otherwise a non-empty
   * issueDirectory triggers a load event, and with neither nothing happens.
   */
  fun openOrLoadIssue(product: ProductInfo) {
    val issuePath = FulfillmentService.instance!!.issuesDir + product.id + ".mib"

    val mgzFile = File(issuePath)
    if (mgzFile.exists()) {
      EventBus.getDefault().post(DecompressIssueEvent(mgzFile.path, null))
    } else if (!TextUtils.isEmpty(product.issueDirectory)) {
      val event = LoadNewMIBEvent()
      event.mMIBPath = product.issueDirectory
      event.mUrl = product.contentUrl
      EventBus.getDefault().post(event)
    }
  }

  /**
   * Opens the unpacked index.html when it exists and an activity is known, since the title string
   * comes from the activity's resources; otherwise it falls back to loading the issue like
   * openOrLoadIssue.
   */
  fun openProductContent(product: ProductInfo) {
    if (File(getIndexPath(product)).exists() && activity != null) {
      EventBus.getDefault().post(OpenHtmlContentEvent(activity!!.resources.getString(R.string.non_mib_content_title), "file://" + getIndexPath(product)))
    } else if (!TextUtils.isEmpty(product.issueDirectory)) {
      val event = LoadNewMIBEvent()
      event.mMIBPath = product.issueDirectory
      event.mUrl = product.contentUrl
      EventBus.getDefault().post(event)
    }

  }


  /**
   * Example: issuesDir "/data/issues/" and id 42 give "/data/issues/42/index.html".
   */
  private fun getIndexPath(product: ProductInfo): String {
    return FulfillmentService.instance!!.issuesDir +
        product.id +
        "/index.html"
  }

  /**
   * Base for the button listeners. Its init copies the constructor arguments into the object's
   * shared fields as soon as a listener is built, before any click.
   */
  abstract class ProductClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: android.support.v4.app.FragmentManager?) : View.OnClickListener {

    protected var product: ProductInfo? = product
    protected var badgeView: View? = badgeView
    protected var fragmentManager: android.support.v4.app.FragmentManager? = fragmentManager

    init {
      ProductActionHelper.product = product
      ProductActionHelper.badgeView = badgeView
      ProductActionHelper.fragmentManager = fragmentManager
    }
  }

  /**
   * Read button, state 2. It checks for an updated issue before reading and may route through the
   * access check.
   */
  internal class OpenIssueClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: android.support.v4.app.FragmentManager?) : ProductClickListener(product, badgeView, fragmentManager) {

    override fun onClick(v: View) {
      state = 2
      view = v
      context = v.context
      activity = ContextHelper.findActivity(context!!)
      ProductActionHelper.product = product
      ProductActionHelper.badgeView = badgeView
      ProductActionHelper.fragmentManager = fragmentManager
      mibUtils = LogoutPreferences(context!!)
      // readMibId returns "0" when no id file exists, so savedMibId 0 means nothing is stored and
      // no update is reported. Example: product mibId 5 and a file holding "4" make isIssueUpdated
      // true; no file gives 0 and false.
      val mibId = product!!.mibId
      val savedMibId = Integer.parseInt(readMibId(product!!))
      val isIssueUpdated = savedMibId != 0 && mibId != savedMibId
      if (isIssueUpdated) {
        showDownloadDialog(activity!!, product,
            activity!!.resources.getString(R.string.updated_issue_alert_title),
            activity!!.resources.getString(R.string.updated_issue_alert_message),
            activity!!.resources.getString(R.string.updated_issue_alert_button_read),
            activity!!.resources.getString(R.string.updated_issue_alert_button_download),
            state)
        // Stops here so nothing is performed yet; the dialog's read button calls performState with
        // this state later.
        return
      }

      // With the initial page enabled and logout type 2, ProductAccessController decides and
      // receives the state. A tap while offline then does nothing. Every other case performs the
      // action at once.
      if (v.context.resources.getBoolean(R.bool.app_enable_initial_page)) {
        if (mibUtils!!.getLogoutType() == 2) {
          if (ConnectivityHelper.isConnected(v.context)) {
            ProductAccessController.instance.checkAccess(activity!!, product!!, badgeView, state)
          }
        } else {
          performState()
        }
      } else {
        performState()
      }
    }
  }

  /**
   * Asks whether to read the stored issue or to download its update.
   *
   * @param calledFrom - the state from which the dialog was called
   */
  fun showDownloadDialog(activity: Activity, product: ProductInfo?, title: String, message: String, negativeButtonText: String, positiveButtonText: String, calledFrom: Int) {
    val alertBuilder: AlertDialog.Builder
    // The Material alert theme exists only from Lollipop on; older versions use the default dialog
    // theme.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      alertBuilder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
    else
      alertBuilder = AlertDialog.Builder(activity)

    alertBuilder.setTitle(title)

        .setMessage(message)
        .setPositiveButton(positiveButtonText
        ) { _, _ ->
          if (product != null) {
            val manager = WhiteLabelManager.get()!!
            // Skipped when no fulfillment binder is bound or a download of this product is already
            // running. The interstitial check below still runs in that case.
            if (manager.fulfillmentBinder != null && product.state != ProductInfo.STATE_DOWNLOADING) {
              // Download the updated issue into a fresh temporary directory
              val issueDir = File(product.issueDirectory)
              // Example: issueDirectory ".../issues/42" gives the download target
              // ".../issues/42_temp", created beside the other issues.
              val tempDir = File(manager.fulfillmentBinder!!.service.issuesDir, issueDir.name + "_temp")
              // An existing temp directory is deleted and recreated so the new download starts
              // from an empty folder.
              if (!tempDir.exists()) {
                tempDir.mkdirs()
              } else {
                FileUtils.deleteDirectory(tempDir)
                tempDir.mkdirs()
              }
              product.tempIssueDirectory = product.issueDirectory
              product.tempIssueDirectory = tempDir.path
              manager.products.toggle(product)
              val sessionSuffix = if (manager.fulfillmentBinder!!.service.sessionToken != null)
                "?session_token=" + manager.fulfillmentBinder!!.service.sessionToken!!
              else
                ""
              val url = product.contentUrl + sessionSuffix
              // Any running download of the same URL is cancelled before the new one starts.
              manager.downloadService!!.cancelDownload(url)
              manager.downloadService!!.startDownload(url, manager.fulfillmentBinder!!.service.userAgent, product.tempIssueDirectory!!, manager.getDownloadCallback(product))
              // Marking the product as downloading makes a second tap on the download button skip
              // the block above.
              product.updateState(ProductInfo.STATE_DOWNLOADING)
            }

            // Shows an ad interstitial only when one of the two ad networks is enabled in
            // resources.
            if (context!!.resources.getBoolean(R.bool.adcolony_enabled) || context!!.resources.getBoolean(R.bool.admarvel_enabled)) {
              AlvaVexActivity.interstitialHelper.show()
            }
          }
        }
        .setNegativeButton(negativeButtonText
        ) { _, _ ->
          state = calledFrom
          ProductActionHelper.product = product
          performState()
        }
        .show()
  }

  /**
   * Subscribe button, state 4. It passes null to the base constructor, so the shared and own
   * fragment manager are both null for this listener.
   */
  class SubscribeClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: android.support.v4.app.FragmentManager?) : ProductClickListener(product, badgeView, null) {

    override fun onClick(v: View) {
      state = 4
      view = v
      context = v.context
      activity = ContextHelper.findActivity(context!!)
      ProductActionHelper.product = product
      ProductActionHelper.badgeView = badgeView
      ProductActionHelper.fragmentManager = fragmentManager
      mibUtils = LogoutPreferences(context!!)
      if (v.context.resources.getBoolean(R.bool.app_enable_initial_page)) {
        if (mibUtils!!.getLogoutType() == 2) {
          if (ConnectivityHelper.isConnected(v.context)) {
            ProductAccessController.instance.checkAccess(activity!!, product!!, badgeView, state)
          }
        } else {
          performState()
        }
      } else {
        performState()
      }
    }
  }

  /**
   * Buy button, state 5. It follows the same access-check path as subscribe, without an update
   * check.
   */
  class BuyClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: android.support.v4.app.FragmentManager?) : ProductClickListener(product, badgeView, null) {

    override fun onClick(v: View) {
      state = 5
      view = v
      context = v.context
      activity = ContextHelper.findActivity(context!!)
      ProductActionHelper.product = product
      ProductActionHelper.badgeView = badgeView
      ProductActionHelper.fragmentManager = fragmentManager
      mibUtils = LogoutPreferences(context!!)

      if (v.context.resources.getBoolean(R.bool.app_enable_initial_page)) {
        if (mibUtils!!.getLogoutType() == 2) {
          if (ConnectivityHelper.isConnected(v.context)) {
            ProductAccessController.instance.checkAccess(activity!!, product!!, badgeView, state)
          }
        } else {
          performState()
        }
      } else {
        performState()
      }
    }
  }

  /**
   * Badge tap, state 3. It needs a non-null badge view and, like read, checks for an updated issue
   * first.
   */
  internal class BadgeClickListener(product: ProductInfo?, badgeView: View, fragmentManager: android.support.v4.app.FragmentManager?) : ProductClickListener(product, badgeView, fragmentManager) {

    override fun onClick(v: View) {
      state = 3
      view = v
      context = v.context
      activity = ContextHelper.findActivity(context!!)
      ProductActionHelper.product = product
      ProductActionHelper.badgeView = badgeView
      ProductActionHelper.fragmentManager = fragmentManager
      mibUtils = LogoutPreferences(context!!)

      // Same update test as the read button: a stored id of 0 means no id file, and any other
      // differing id opens the dialog.
      val mibId = product!!.mibId
      val savedMibId = Integer.parseInt(readMibId(product!!))
      val isIssueUpdated = savedMibId != 0 && mibId != savedMibId
      if (isIssueUpdated) {
        showDownloadDialog(activity!!, product,
            activity!!.resources.getString(R.string.updated_issue_alert_title),
            activity!!.resources.getString(R.string.updated_issue_alert_message),
            activity!!.resources.getString(R.string.updated_issue_alert_button_read),
            activity!!.resources.getString(R.string.updated_issue_alert_button_download),
            state)
        return
      }

      if (v.context.resources.getBoolean(R.bool.app_enable_initial_page)) {
        if (mibUtils!!.getLogoutType() == 2) {
          if (ConnectivityHelper.isConnected(v.context)) {
            ProductAccessController.instance.checkAccess(activity!!, product!!, badgeView, state)
          }
        } else {
          performState()
        }
      } else {
        performState()
      }
    }
  }

  /**
   * Download button, state 1, with no update check. The network and metered checks happen later in
   * performState.
   */
  internal class DownloadClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: android.support.v4.app.FragmentManager?) : ProductClickListener(product, badgeView, null) {

    override fun onClick(v: View) {
      state = 1
      view = v
      context = v.context
      activity = ContextHelper.findActivity(context!!)
      ProductActionHelper.product = product
      ProductActionHelper.badgeView = badgeView
      ProductActionHelper.fragmentManager = fragmentManager
      mibUtils = LogoutPreferences(context!!)
      if (v.context.resources.getBoolean(R.bool.app_enable_initial_page)) {
        if (mibUtils!!.getLogoutType() == 2) {
          if (ConnectivityHelper.isConnected(v.context)) {
            ProductAccessController.instance.checkAccess(activity!!, product!!, badgeView, state)
          }
        } else {
          performState()
        }
      } else {
        performState()
      }
    }
  }

  /**
   * Cancel button. It never touches the shared fields; it asks for confirmation in
   * CancelAlertActivity, which receives the product as a parcelable.
   */
  class CancelClickListener
  (product: ProductInfo?, badgeView: View?, fragmentManager: android.support.v4.app.FragmentManager?) : ProductClickListener(product, badgeView, null) {

    override fun onClick(v: View) {
      if (product == null) {
        return
      }
      // A product that is unpacking disables the cancel button instead of asking.
      if (product!!.state == ProductInfo.STATE_DECOMPRESSING) {
        v.isEnabled = false
        return
      }

      // The badge is removed before the confirmation screen opens, whatever the user answers.
      removeBadge(product, badgeView)

      val builder = AlertActivityInfo.Builder()
      builder.titleResId = R.string.cancel_dialog_title
      builder.messageResId = R.string.cancel_dialog_text
      builder.positiveButtonResId = R.string.cancel_dialog_button_yes
      builder.negativeButtonResId = R.string.cancel_dialog_button_no
      builder.putParcelable(CancelAlertActivity.productKey, product!!)
          .launch(v.context, CancelAlertActivity::class.java)
    }

  }

  /**
   * Archive toggle. The product is dereferenced with !! at construction, so a null product throws
   * when the listener is built.
   */
  internal class DownloadToggleListener(product: ProductInfo?, badgeView: View?, private val archiveHost: ArchiveHost) : ProductToggleListener(product!!, badgeView) {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
      // Products of type 1 are ignored here, the same type that subscribe and buy treat as
      // subscriptions.
      if (product.type == 1) {
        return
      }

      val contentPath = FulfillmentService.instance!!.issuesDir + product.id
      // Checking adds the content directory as an archive, passing whether the product is already
      // ready; unchecking removes that same path.
      if (isChecked) {
        archiveHost.addArchive(contentPath,
            "null",
            product.title!!,
            0,
            1,
            product.state == ProductInfo.STATE_READY)
      } else {
        archiveHost.removeArchive(contentPath, "null")
      }

      ProductActionHelper.removeBadge(product, badgeView)
    }
  }

  /**
   * @brief Class listener for share button
   */
  internal class ShareClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: android.support.v4.app.FragmentManager?) : ProductClickListener(product, badgeView, null) {

    override fun onClick(v: View) {
      state = 6
      view = v
      context = v.context
      activity = ContextHelper.findActivity(context!!)
      ProductActionHelper.product = product
      ProductActionHelper.badgeView = badgeView
      ProductActionHelper.fragmentManager = fragmentManager
      mibUtils = LogoutPreferences(context!!)
      if (v.context.resources.getBoolean(R.bool.app_enable_initial_page)) {
        if (mibUtils!!.getLogoutType() == 2) {
          if (ConnectivityHelper.isConnected(v.context)) {
            ProductAccessController.instance.checkAccess(activity!!, product!!, badgeView, state)
          }
        } else {
          performState()
        }
      } else {
        performState()
      }
    }
  }

  /**
   * @brief Class listener for preview button
   */
  internal class PreviewClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: android.support.v4.app.FragmentManager?) : ProductClickListener(product, badgeView, null) {

    override fun onClick(v: View) {
      state = 7
      view = v
      context = v.context
      activity = ContextHelper.findActivity(context!!)
      ProductActionHelper.product = product
      ProductActionHelper.badgeView = badgeView
      ProductActionHelper.fragmentManager = fragmentManager
      mibUtils = LogoutPreferences(context!!)

      val mibId = product!!.mibId
      val savedMibId = Integer.parseInt(readMibId(product!!))
      val isIssueUpdated = savedMibId != 0 && mibId != savedMibId
      if (isIssueUpdated) {
        showDownloadDialog(activity!!, product,
            activity!!.resources.getString(R.string.updated_issue_alert_title),
            activity!!.resources.getString(R.string.updated_issue_alert_message),
            activity!!.resources.getString(R.string.updated_issue_alert_button_read),
            activity!!.resources.getString(R.string.updated_issue_alert_button_download),
            state)
        return
      }

      performState()
    }

  }

  /**
   * Reads the mib id stored in the issue directory, "0" if there is none.
   *
   * @param product
   * @return
   */
  fun readMibId(product: ProductInfo): String {
    val mibIdFile = File(product.issueDirectory, "mib_id.txt")
    if (mibIdFile.exists()) {
      val size = mibIdFile.length().toInt()
      val bytes = ByteArray(size)
      val tis = FileInputStream(mibIdFile)
      try {
        tis.read(bytes)
      } finally {
        tis.close()
      }

      return String(bytes, Charsets.UTF_8)
    }

    return "0"
  }

  /**
   * Performs the action of the current state.
   */
  private fun performState() {
    when (state) {
      1 -> { // download
        removeBadge(product, badgeView)
        // The order matters. Offline shows a toast, and a metered connection asks for confirmation
        // in DownloadAlertActivity. Only an unmetered connection with a product starts the
        // download directly.
        if (!ConnectivityHelper.isConnected(context!!)) {
          Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
        } else if (ConnectivityHelper.isMetered(context!!)) {
          val builder = AlertActivityInfo.Builder()
          builder.titleResId = R.string.metered_download_dialog_title
          builder.messageResId = R.string.metered_download_dialog_text
          builder.positiveButtonResId = R.string.metered_download_dialog_positive_button
          builder.negativeButtonResId = R.string.metered_download_dialog_negative_button
          builder.putParcelable(DownloadAlertActivity.productKey, product!!)
              .launch(context!!, DownloadAlertActivity::class.java)
        } else if (product != null) {
          WhiteLabelManager.get()!!.startDownload(product!!)

          if (context!!.resources.getBoolean(R.bool.adcolony_enabled) || context!!.resources.getBoolean(R.bool.admarvel_enabled)) {
            AlvaVexActivity.interstitialHelper.show()
          }
        }
      }
      2 -> { // read
        // Folders are dismissed and the badge removed before the issue is opened.
        LibraryDialogDismisser.dismissLibraryFolders(fragmentManager)
        removeBadge(product, badgeView)
        openOrLoadIssue(product!!)

        // Deletes any stored search data before the issue opens; commit writes it synchronously.
        prefs = context!!.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
        prefsEditor = prefs!!.edit()
        if (prefs!!.contains(searchedDataKey)) {
          prefsEditor!!.remove(searchedDataKey)
          prefsEditor!!.commit()
        }

        ClickableAreaPreferences.init(context)
        ClickableAreaPreferences.setTriggerActionRead(1)

        if (context!!.resources.getBoolean(R.bool.adcolony_enabled) || context!!.resources.getBoolean(R.bool.admarvel_enabled)) {
          AlvaVexActivity.interstitialHelper.show()
        }
      }
      3 -> { // badge

        // An issue that is neither ready nor paused gets a preview event with count 1. A ready or
        // paused issue opens like the read branch, and the badge is removed in both cases.
        if (product!!.state != ProductInfo.STATE_READY && product!!.state != ProductInfo.STATE_PAUSED) {
          val event = IssuePreviewEvent()
          event.mProduct = product
          event.mPreviewCount = 1
          EventBus.getDefault().post(event)
        } else {

          LibraryDialogDismisser.dismissLibraryFolders(fragmentManager)
          openOrLoadIssue(product!!)

          prefs = context!!.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
          prefsEditor = prefs!!.edit()
          if (prefs!!.contains(searchedDataKey)) {
            prefsEditor!!.remove(searchedDataKey)
            prefsEditor!!.commit()
          }

          ClickableAreaPreferences.init(context)
          ClickableAreaPreferences.setTriggerActionRead(1)

          if (context!!.resources.getBoolean(R.bool.adcolony_enabled) || context!!.resources.getBoolean(R.bool.admarvel_enabled)) {
            AlvaVexActivity.interstitialHelper.show()
          }
        }

        removeBadge(product, badgeView)
      }
      6 -> { // share
        // The product builds its own share intent; wrapping it in a chooser always shows the app
        // picker.
        val shareIntent = product!!.createShareIntent(context!!)
        val intent = Intent
            .createChooser(
                shareIntent,
                context!!.resources
                    .getString(R.string.shareactionprovider_share_with_application))
        context!!.startActivity(intent)
      }
      7 -> { // preview
        // As in the badge branch, only ready or paused issues open their unpacked HTML content;
        // others get a preview event.
        if (product!!.state != ProductInfo.STATE_READY && product!!.state != ProductInfo.STATE_PAUSED) {
          val event = IssuePreviewEvent()
          event.mProduct = product
          event.mPreviewCount = 1
          EventBus.getDefault().post(event)
        } else {
          openProductContent(product!!)
        }
      }
      4 -> { // subscribe
        // For type 1, with the no-duplicate flag on and a session token present, the signed-in
        // dialog replaces the popup and the badge stays. Other products always get the popup.
        if (product!!.type == 1) {
          if (context!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription) && FulfillmentService.instance!!.sessionToken != null) {
            showSubscriptionSignedInDialog(view)
          } else {
            EventBus.getDefault().post(SubscriptionPopupEvent())
            removeBadge(product, badgeView)
          }
        } else {
          EventBus.getDefault().post(SubscriptionPopupEvent())
          removeBadge(product, badgeView)
        }
      }
      5 -> { // Purchase an IAP or a site subscription product
        // Same subscription rule as state 4, but it posts a purchase event for the product instead
        // of the popup.
        if (product!!.type == 1) {
          if (context!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription) && FulfillmentService.instance!!.sessionToken != null) {
            showSubscriptionSignedInDialog(view)
          } else {
            EventBus.getDefault().post(PurchaseProductEvent(product!!))

            removeBadge(product, badgeView)
          }
        } else {
          EventBus.getDefault().post(PurchaseProductEvent(product!!))
          removeBadge(product, badgeView)
        }
      }
    }
    // Every action except the badge counts toward the app rating, but only when the activity is a
    // AlvaVexActivity.
    if (state != 3 && activity is AlvaVexActivity) {
      AppRater.obtain(activity as AlvaVexActivity).recordEvent()
    }
  }

  /**
   * Shows a dialog telling the user that they are signed in with a subscription.
   *
   * @param v View from Purchase screen
   */
  private fun showSubscriptionSignedInDialog(v: View) {
    val find = AlertDialog.Builder(v.context)

    find
        .setTitle(
            v.context.resources.getString(
                R.string.title_subscription_signed_in))
        .setMessage(
            v.context.resources
                .getString(R.string.message_subscription_signed_in))
        .setCancelable(false)
        .setPositiveButton(
            v.context.resources
                .getString(R.string.button_subscription_signed_in)) { dialog, _ -> dialog.cancel() }
    val alert = find.create()
    alert.show()
  }

  /**
   * Base for checkbox listeners. Unlike ProductClickListener, it requires a non-null product and
   * leaves the shared fields untouched.
   */
  internal abstract class ProductToggleListener(internal var product: ProductInfo, internal var badgeView: View?) : CompoundButton.OnCheckedChangeListener
}
