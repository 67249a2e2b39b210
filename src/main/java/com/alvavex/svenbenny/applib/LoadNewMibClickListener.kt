/*
 * Dialog button handler that posts a LoadNewMIBEvent carrying the given path on the default
 * EventBus and leaves the dialog untouched.
 */
package com.alvavex.svenbenny.applib

import android.content.DialogInterface
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent

internal class LoadNewMibClickListener(private val mibPath: String) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val event = LoadNewMIBEvent()
        event.mMIBPath = mibPath
        de.greenrobot.event.EventBus.getDefault().post(event)
    }

}
