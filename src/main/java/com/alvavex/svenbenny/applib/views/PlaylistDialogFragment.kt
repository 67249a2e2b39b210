/*
 * Shows a playlist inside a dialog. The caller assigns player, and the fragment then inflates the
 * playlist layout and hands that player to the PlaylistView inside it. The dialog window gets its
 * own animation style. A retained instance also clears its dismiss message before its view is
 * destroyed.
 */
package com.alvavex.svenbenny.applib.views

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.R2
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer

class PlaylistDialogFragment : DialogFragment() {

    @JvmField
    var player: PlaylistPlayer? = null
    @JvmField
    var playlistView: PlaylistView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set up the dialog.
        val dialog = super.onCreateDialog(savedInstanceState)

        val window = dialog.window!!
        val lp = window.attributes
        lp.windowAnimations = R2.style.PlaylistAnimationStyle
        return dialog
    }

    override fun onDestroyView() {
        // Clear the dismiss message of a retained dialog before its view goes away.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null)
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R2.layout.playlist_dialog, container, false) as ViewGroup
        playlistView = v.findViewById(R2.id.playlistView) as PlaylistView
        // player must be assigned before the view is created, because it is unwrapped with !!.
        // Inflation has already run PlaylistView.onFinishInflate, so setPlayer fills the list
        // afterwards.
        playlistView!!.setPlayer(player!!)
        return v
    }

    companion object {
        private val TAG = "a"
    }
}
