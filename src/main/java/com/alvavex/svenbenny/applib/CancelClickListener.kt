/*
 * Shared dialog button handler that cancels whichever dialog it is attached to.
 */
package com.alvavex.svenbenny.applib

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
