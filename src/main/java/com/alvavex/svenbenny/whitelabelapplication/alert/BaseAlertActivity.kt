/*
 * Base for alert screens. onCreate reads the AlertActivityInfo from the launching Intent and shows
 * an AlertDialog built from its resource ids, with the subclass's onClick handling both buttons.
 * Closing the dialog finishes the activity, and onDestroy dismisses a dialog that is still
 * showing.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import com.alvavex.svenbenny.mibkit.utils.Logger

abstract class BaseAlertActivity : AppCompatActivity(), DialogInterface.OnClickListener {

    internal var info: AlertActivityInfo? = null
    private var dialog: AlertDialog? = null

    companion object {
        private val TAG = "AlertActivity"
        val messageKey = "message"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without info under messageKey the activity ends before any dialog exists, so a
        // subclass's onClick can rely on info being set.
        info = intent.getParcelableExtra(messageKey)
        if (info == null) {
            Logger.e(TAG, "Started with no message")
            finish()
            return
        }

        val info = this.info
        val builder = AlertDialog.Builder(this)
                .setTitle(info!!.titleResId)
                .setMessage(info.messageResId)
                .setPositiveButton(info.positiveButtonResId, this)
                .setNegativeButton(info.negativeButtonResId, this)

        // On API 17 and later, any dismissal ends the activity, including one caused by a button
        // press. Below that only a cancel does, which is why positive-button handlers call
        // finishLegacyDialog.
        if (Build.VERSION.SDK_INT >= 17) {
            builder.setOnDismissListener { di ->
                // the dialog is cleared before a dismiss from onDestroy
                if (dialog != null) {
                    finish()
                }
            }
        } else {
            builder.setOnCancelListener { di -> this@BaseAlertActivity.finish() }
        }

        dialog = builder.show()
    }

    override fun onDestroy() {
        if (dialog != null && dialog!!.isShowing) {
            // The field is cleared before dismiss() so the dismiss listener sees null and does not
            // call finish() on an activity that is already being destroyed.
            val dismiss = dialog
            dialog = null
            dismiss!!.dismiss()
        }
        super.onDestroy()
    }

    // Below API 17 no dismiss listener is set, so the activity finishes here
    protected fun finishLegacyDialog() {
        if (!isFinishing && Build.VERSION.SDK_INT < 17 && dialog != null) {
            finish()
        }
    }
}
