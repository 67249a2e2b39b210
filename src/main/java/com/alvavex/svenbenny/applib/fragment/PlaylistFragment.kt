/*
 * Lists the playlist of the player that other code assigns before the view is created. The home
 * icon in the action bar is hidden while the list is shown. onDestroyView shows the icon again and
 * posts ToggleMenuItemVisibilityEvent(0). Refresh stays disabled while this fragment's activity is
 * created.
 */
package com.alvavex.svenbenny.applib.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.views.PlaylistView
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import de.greenrobot.event.EventBus

class PlaylistFragment : BaseFragment() {
    var playlistView: PlaylistView? = null
    var player: PlaylistPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.showTitle(R.string.playlistActionBarTitle)

        val actionBarActivity = activity as AlvaVexActivity
        actionBarActivity.supportActionBar!!.setDisplayShowHomeEnabled(false)
        val root = inflater.inflate(R.layout.playlist_fragment, container, false) as ViewGroup
        this.playlistView = root.findViewById<View>(R.id.playlistView) as PlaylistView
        // The player must be set before onCreateView runs, or this throws.
        playlistView!!.setPlayer(player!!)


        return root
    }

    override fun onDestroyView() {
        val actionBarActivity = activity as AlvaVexActivity
        actionBarActivity.supportActionBar!!.setDisplayShowHomeEnabled(true)
        // Undoes onCreateView's action bar change before the view is torn down.
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(0))

        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AlvaVexActivity).setRefreshEnabled(false)
    }

    companion object {

        private val TAG = PlaylistFragment::class.java.simpleName
    }
}
