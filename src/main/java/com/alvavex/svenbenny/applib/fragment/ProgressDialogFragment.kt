/*
 * Builds a non-cancelable horizontal progress dialog with a fixed title, whose maximum comes from
 * the fragment arguments.
 */
package com.alvavex.svenbenny.applib.fragment

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.alvavex.svenbenny.applib.R

/**
 * Non-cancelable horizontal progress dialog; the maximum is read from the [MAX_KEY] argument.
 */
class ProgressDialogFragment  : DialogFragment() {

    companion object {
        val MAX_KEY = "max"
    }

    init {
        // Set in the initializer so the fragment is non-cancelable from construction;
        // onCreateDialog applies the same rule to the dialog itself.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val progressDialog = ProgressDialog(activity)
        val args = arguments
        // With no arguments, the dialog keeps ProgressDialog's own default maximum; a bundle
        // lacking MAX_KEY yields 0 through getInt.
        if (args != null) {
            progressDialog.max = args.getInt(MAX_KEY)
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setTitle(R.string.compressProgressBarTitle)
        progressDialog.isIndeterminate = false
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)

        return progressDialog
    }
}
