/*
 * Alert whose positive button resets the download of the product passed under productKey. The
 * negative button cancels the dialog, and the base class listeners then end the activity.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.DialogInterface
import com.adi.communication.R
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager

class CancelAlertActivity : BaseAlertActivity() {

    private var preferences: LoginPreferences? = null
    private var session: LogoutPreferences? = null



    override fun onClick(dialog: DialogInterface, which: Int) {

        preferences = LoginPreferences(applicationContext)
        session = LogoutPreferences(applicationContext)
        // When the app_enable_initial_page resource is true, this flag is set on every click,
        // whichever button was pressed.
        if (resources.getBoolean(R.bool.app_enable_initial_page)) {
            preferences!!.isCancelDownloadingIssue = true
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // If no product is stored, the reset is skipped but the dialog still closes.
            // getParcelable throws if the info carries no extras Bundle.
            val product = info!!.getParcelable<ProductInfo>(productKey, ProductInfo::class.java.classLoader)
            if (product != null) {
                val manager = WhiteLabelManager.get()!!
                manager.resetDownload(manager.products.findProduct(product.id, 0))
            }
            finishLegacyDialog()
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel()
        }
    }
    companion object {
        val productKey = "product"
    }
}
