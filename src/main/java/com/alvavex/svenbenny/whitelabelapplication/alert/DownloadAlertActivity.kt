/*
 * Alert whose positive button starts downloading the product passed under productKey and, when
 * either ad flag resource is enabled, shows the shared interstitial. The negative button cancels
 * the dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.DialogInterface
import com.adi.communication.R
import com.alvavex.svenbenny.applib.BaseIssueActivity
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelManager

class DownloadAlertActivity : BaseAlertActivity() {


    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val product = info!!.getParcelable<ProductInfo>(productKey, ProductInfo::class.java.classLoader)
            val manager = WhiteLabelManager.get()!!
            // The product extra must be present, or product!! throws. When the manager finds no
            // match by id and type, nothing starts, but the dialog still closes below.
            val info = manager.products.findProduct(product!!.id, product.type)
            if (info != null) {
                val manager1 = WhiteLabelManager.get()!!
                manager1.startDownload(info)
                // Both ad flags lead to the same show() call, and the interstitial appears only
                // after startDownload has run.
                if (applicationContext.resources.getBoolean(R.bool.adcolony_enabled)) {
                    BaseIssueActivity.interstitialHelper.show()
                } else if (applicationContext.resources.getBoolean(R.bool.admarvel_enabled)){
                    BaseIssueActivity.interstitialHelper.show()
                }
            }

            finishLegacyDialog()
            return
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel()
        }
    }
    companion object {
        val productKey = "product"
    }
}
