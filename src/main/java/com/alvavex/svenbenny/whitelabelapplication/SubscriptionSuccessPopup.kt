package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Dialog

/**
 * The popup that confirms a subscription; the activity closes it when it goes away.
 */
class SubscriptionSuccessPopup private constructor() {
    private var dialog: Dialog? = null

    fun dismiss(activity: Activity) {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        dialog = null
    }

    companion object {
        private val instance = SubscriptionSuccessPopup()

        fun getInstance(): SubscriptionSuccessPopup? = instance
    }
}
