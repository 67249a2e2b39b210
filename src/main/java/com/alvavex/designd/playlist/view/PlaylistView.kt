/*
 * Shows the tracks of a PlaylistPlayer in a list and connects a media controller view to that same
 * player. onFinishInflate looks up the child list and controller, fills the adapter from any
 * player already set, and installs click handlers that read the current player field each time
 * they fire. setPlayer moves the playback listener from the old player to the new one and reloads
 * the list. The playback callbacks move the highlighted row to the index returned by isLooping()
 * and refresh the controller. The inner adapter draws each track's title, artist/album line,
 * formatted duration and a play/pause indicator on the selected row.
 */
package com.alvavex.designd.playlist.view

import android.content.Context
import android.support.graphics.drawable.VectorDrawableCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData
import com.alvavex.svenbenny.mibkit.utils.MediaPlayerController
import com.alvavex.svenbenny.mibkit.utils.MediaPlayerController.PlaybackListener
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView

class PlaylistView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle),
        PlaybackListener {

    /**
     * Handlers and callbacks read this field when they run, so a later setPlayer takes effect
     * without installing them again.
     */
    private var player: PlaylistPlayer? = null

    private var adapter: PlaylistAdapter? = null
    private var listView: ListView? = null
    private var mediaController: AlvavexMediaControllerView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Returning here leaves adapter and mediaController null in the layout editor, so nothing
        // below runs there.
        if (isInEditMode()) {
            return
        }
        listView = findViewById(R.id.playlistList) as ListView
        val metaData = ArrayList<MediaMetaData>()
        if (player != null) {
            // For a size of 0 the range 0..-1 is empty, so the adapter starts empty; for a size of
            // 3 it reads indices 0, 1 and 2.
            for (i in 0..player!!.getSize() - 1) {
                metaData.add(player!!.getMetaData(i))
            }
        }
        adapter = PlaylistAdapter(getContext(), R.layout.playlist_item, metaData)
        listView!!.setAdapter(adapter)
        listView!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                // Copying the field into a local keeps the null check valid for the rest of the
                // handler even if setPlayer runs meanwhile.
                val player = player
                if (player == null) {
                    return
                }
                // Tapping a row other than the current index jumps playback there. Tapping the
                // current row toggles it: with index 2 playing, tapping row 2 pauses it.
                if (player!!.isLooping() != position) {
                    player!!.playAt(position)
                } else {
                    if (player!!.isPlaying) {
                        player!!.pause()
                    } else {
                        player!!.start()
                    }
                }
            }
        })

        mediaController = findViewById(R.id.playlistMediaController) as AlvavexMediaControllerView
        // This may pass null when no player is set yet; setPlayer later hands the controller the
        // real one.
        mediaController!!.setMediaPlayer(player)
        // The first listener handles next and the second handles previous.
        mediaController!!.setNextPreviousListeners(View.OnClickListener {
            val player = player
            player?.playNext()

        }, View.OnClickListener {
            val player = player
            player?.playPrevious()
        })

        // This restores the highlight for a player that was set before inflation finished.
        if (player != null && adapter != null) {
            adapter!!.setSelectedPosition(player!!.isLooping())
        }

        mediaController!!.setPlayPauseButtonListener(View.OnClickListener {
            val player = player
            if (player == null) {
                return@OnClickListener
            }
            // An unprepared player has nothing to toggle, so the button starts playback through
            // playNext instead.
            if (!player.isPrepared) {
                player.playNext()
                return@OnClickListener
            }

            mediaController?.togglePlayPause()
        })

        mediaController!!.refresh()
    }

    /**
     * This must run after inflation, because mediaController is dereferenced with no null check.
     * If it runs before the adapter exists, the list is filled later by onFinishInflate.
     */
    fun setPlayer(player: PlaylistPlayer?) {
        if (this.player != null) {
            // Detaching the old player first stops its callbacks from changing this view's
            // highlight.
            this.player!!.setPlaybackListener(null)
        }
        this.player = player
        if (this.player != null) {
            this.player!!.setPlaybackListener(this)
        }
        if (adapter != null) {
            // clear followed by addAll replaces the adapter's list contents in place, so the
            // adapter's items list shows the new tracks.
            adapter!!.clear()
            if (this.player != null) {
                val metaData = ArrayList<MediaMetaData>()
                for (i in 0..this.player!!.getSize() - 1) {
                    metaData.add(this.player!!.getMetaData(i))
                }
                adapter!!.addAll(metaData)
                adapter!!.setSelectedPosition(this.player!!.isLooping())
            }
        }
        mediaController!!.setMediaPlayer(this.player)
    }

    override fun onStart(mmp: MediaPlayerController) {
        // -1 matches no row, so no row is highlighted when there is no player.
        val selected = if (player != null) player!!.isLooping() else -1
        adapter!!.setSelectedPosition(selected)
        mediaController!!.refresh()
    }

    override fun onPause(mmp: MediaPlayerController) {
        adapter!!.setSelectedPosition(if (player != null) player!!.isLooping() else -1)
        mediaController!!.refresh()
    }

    override fun onStop(mmp: MediaPlayerController) {
        adapter!!.setSelectedPosition(if (player != null) player!!.isLooping() else -1)
        mediaController!!.refresh()
    }

    private inner class PlaylistAdapter
    (context: Context, textViewResourceId: Int, private val items: java.util.ArrayList<MediaMetaData>) : ArrayAdapter<MediaMetaData>(context, textViewResourceId, items) {
        // -1 means no row is highlighted.
        private var selectedPosition = -1

        fun setSelectedPosition(selectedPosition: Int) {
            this.selectedPosition = selectedPosition
            // Redrawing every row clears the old highlight and draws the new one in a single pass.
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // A recycled row is reused as is, so every field below is set again for each position.
            if (view == null) {
                val layoutInflater = LayoutInflater.from(context)
                view = layoutInflater.inflate(R.layout.playlist_item, parent, false)
            }

            val resources = resources
            val mmd = items.get(position)


            val topLine = view!!.findViewById(R.id.playlistItemTextTopLine) as TextView
            var text = if (mmd.title != null) mmd.title else resources.getString(R.string.playlist_unknown_title)
            topLine.text = text
            val bottomLine = view.findViewById(R.id.playlistItemTextBottomLine) as TextView
            // The bottom line is always "artist separator album", with placeholder strings for
            // missing parts. For artist "A" and no album it reads "A", the separator, then the
            // unknown-album text.
            if (mmd.artist != null) {
                text = String.format("%s %s", mmd.artist, resources.getString(R.string.playlist_artist_album_separator))
                if (mmd.album != null) {
                    text += String.format(" %s", mmd.album)
                } else {
                    text += String.format(" %s", resources.getString(R.string.playlist_unknown_album))
                }
            } else {
                if (mmd.album != null) {
                    text = String.format("%s %s %s", resources.getString(R.string.playlist_unknown_artist), resources.getString(R.string.playlist_artist_album_separator), mmd.album)
                } else {
                    text = String.format("%s %s %s", resources.getString(R.string.playlist_unknown_artist), resources.getString(R.string.playlist_artist_album_separator), resources.getString(R.string.playlist_unknown_album))
                }
            }
            bottomLine.text = text

            // duration is stored as a string of milliseconds; unparsable values count as zero
            var intValue: Int
            try {
                intValue = Integer.valueOf(mmd.duration)
            } catch (e: NumberFormatException) {
                intValue = 0
            }

            // Integer division drops partial seconds. For example, "3725000" gives 3725 s, so h=1,
            // m=2, s=5 and the text is "1:02:05". "185000" has no hours and gives "03:05".
            val seconds = (intValue / 1000).toInt()
            val s = seconds % 60
            val m = seconds / 60 % 60
            val h = seconds / (60 * 60)
            val hmsStr = if (h > 0)
                String.format("%d:%02d:%02d", h, m, s)
            else
                String.format("%02d:%02d", m, s)

            val totalTime = view.findViewById(R.id.playlistItemTotalTime) as TextView
            totalTime.text = hmsStr
            val indicator = view.findViewById(R.id.playlistItemPlayingIndicator) as ImageView

            var color = resources.getColor(R.color.playlist_text)
            // The selected row shows a pause icon while the player is playing and a play icon
            // otherwise. It also gets the selected background, the taller height and the selected
            // text color.
            if (selectedPosition == position) {
                if (player != null && player!!.isPlaying) {
                    indicator.visibility = View.VISIBLE
                    indicator.setImageDrawable(VectorDrawableCompat.create(this@PlaylistView.getResources(), R.drawable.ic_pause_black_24dp, null))
                } else {
                    indicator.visibility = View.VISIBLE
                    indicator.setImageDrawable(VectorDrawableCompat.create(this@PlaylistView.getResources(), R.drawable.ic_play_arrow_black_24dp, null))
                }
                view.setBackgroundColor(resources.getColor(R.color.playlist_item_selected))
                view.layoutParams.height = resources.getDimension(R.dimen.playlistItem_height_selected).toInt()
                topLine.isSelected = true
                color = resources.getColor(R.color.playlist_text_selected)
                bottomLine.isSelected = true
            } else {
                indicator.visibility = View.INVISIBLE
                view.setBackgroundColor(0)
                view.layoutParams.height = resources.getDimension(R.dimen.playlistItem_height_unselected).toInt()
                topLine.isSelected = false
                bottomLine.isSelected = false
            }
            // One color is chosen per row and applied to all three text views.
            topLine.setTextColor(color)
            bottomLine.setTextColor(color)
            totalTime.setTextColor(color)

            return view
        }
    }
}
