/*
 * Lazily created single holder for one progress dialog; `dismissProgress` closes it only when one
 * is set and showing.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.ProgressDialog

class ProgressDialogManager {
    internal var progressDialog: ProgressDialog? = null

    fun dismissProgress() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    companion object {
        private var instance: ProgressDialogManager? = null
        /**
         * Synchronized so concurrent callers share one instance.
         */
        @Synchronized
        fun getInstance(): ProgressDialogManager {
            if (instance == null) {
                instance = ProgressDialogManager()
            }
            return instance!!
        }
    }
}
