/*
 * Shows the tracks of a PlaylistPlayer in a list, highlights the row matching the player's
 * isLooping() value, and wires a media controller to the same player. Controls are looked up in
 * onFinishInflate. setPlayer can come later: it fills the adapter, moves the playback listener
 * from the old player to the new one and updates the controller. While attached, the view is the
 * player's PlaybackListener, and each start, pause or stop callback re-marks the selected row and
 * refreshes the controller. Click handlers read the player field at click time, so they follow
 * later setPlayer calls.
 */
package com.alvavex.svenbenny.applib.views

import android.content.Context
import android.graphics.Color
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
import com.alvavex.svenbenny.applib.R2
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData
import com.alvavex.svenbenny.mibkit.utils.MediaPlayerController
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView

class PlaylistView : LinearLayout, MediaPlayerController.PlaybackListener {

    /**
     * Null until setPlayer runs; callbacks and click handlers read it when they fire, not when
     * they are created.
     */
    private var player: PlaylistPlayer? = null // Playlist Player.
    private var adapter: PlaylistAdapter? = null
    private var playlistListView: ListView? = null
    private var mediaController: AlvavexMediaControllerView? = null

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // In the layout editor preview this returns before any view lookups or listener setup.
        if (isInEditMode) return

        // Set up controls.
        playlistListView = findViewById(R2.id.playlistList) as ListView
        val mediaMetaDataList = ArrayList<MediaMetaData>()
        // When inflated by PlaylistDialogFragment this is still null, because setPlayer is called
        // only after inflation finishes, so the list starts empty and setPlayer fills it.
        if (player != null) {
            val player = player
            val size = player!!.getSize()
            // With size 0 the range 0..-1 is empty, so an empty playlist adds no rows.
            for (i in 0..size - 1) {
                mediaMetaDataList.add(player!!.getMetaData(i))
            }
        }
        adapter = PlaylistAdapter(context, R2.layout.playlist_item, mediaMetaDataList)
        playlistListView!!.adapter = adapter
        playlistListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val player = player ?: return
                // Tapping the row equal to isLooping()'s value toggles play and pause; any other
                // row starts playback at that position.
                if (player!!.isLooping() == position) {
                    if (player!!.isPlaying()) {
                        player!!.pause()
                    } else {
                        player!!.start()
                    }
                } else {
                    player!!.playAt(position)
                }
            }
        }

        mediaController = findViewById(R2.id.playlistMediaController) as AlvavexMediaControllerView
        // This can pass null; setPlayer later gives the controller the real player.
        mediaController!!.setMediaPlayer(player)
        mediaController!!.setNextPreviousListeners(
                View.OnClickListener { player?.playNext() },
                View.OnClickListener { player?.playPrevious() })
        if (player != null) {
            adapter!!.setSelectedIndex(player!!.isLooping())
        }

        // Until the player is prepared, the play button calls playNext instead of toggling play
        // and pause.
        mediaController!!.setPlayPauseButtonListener(View.OnClickListener {
            val player = player ?: return@OnClickListener
            if (player!!.isPrepared()) {
                mediaController!!.togglePlayPause()
            } else {
                player!!.playNext()
            }
        })

        mediaController!!.refresh()
    }

    fun setPlayer(player: PlaylistPlayer) {
        // The old player is unhooked first, so it stops calling back into this view after the
        // swap.
        if (this.player != null) {
            this.player!!.setPlaybackListener(null)
        }
        this.player = player
        if (this.player != null) {
            this.player!!.setPlaybackListener(this)
        }
        // adapter exists only after onFinishInflate; before that, onFinishInflate builds the list
        // from the player field itself.
        if (adapter != null) {
            // clear followed by addAll replaces the rows, so repeated setPlayer calls do not
            // duplicate entries.
            adapter!!.clear()
            if (this.player != null) {
                val mediaMetaDataList = ArrayList<MediaMetaData>()
                val player = this.player
                val size = player!!.getSize()
                for (i in 0..size - 1) {
                    mediaMetaDataList.add(player!!.getMetaData(i))
                }
                adapter!!.addAll(mediaMetaDataList)
                adapter!!.setSelectedIndex(this.player!!.isLooping())
            }
        }
        if (mediaController != null) {
            mediaController!!.setMediaPlayer(this.player)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reconnect to the player kept in the field when the view is shown again.
        player?.setPlaybackListener(this)
    }

    override fun onDetachedFromWindow() {
        // Stop player callbacks from reaching this view once it leaves the window.
        player?.setPlaybackListener(null)
        super.onDetachedFromWindow()
    }

    /**
     * Each playback callback unwraps player and adapter with !!. The view is only registered as
     * listener through setPlayer or on attach with a non-null player.
     */
    override fun onStart(mmp: MediaPlayerController) {
        Logger.debug(TAG, "onStart")
        adapter!!.setSelectedIndex(player!!.isLooping())
        mediaController!!.refresh()
    }

    override fun onPause(mmp: MediaPlayerController) {
        adapter!!.setSelectedIndex(player!!.isLooping())
        mediaController!!.refresh()
    }

    override fun onStop(mmp: MediaPlayerController) {
        adapter!!.setSelectedIndex(player!!.isLooping())
        mediaController!!.refresh()
    }

    //----------------------------------------------------------------------------------------------

    private inner class PlaylistAdapter(
            context: Context,
            textViewResourceId: Int,
            private val items: ArrayList<MediaMetaData>
    ) : ArrayAdapter<MediaMetaData>(context, textViewResourceId, items) {

        /**
         * Starts at 0, so the first row is styled as selected until setSelectedIndex is called.
         */
        private var selectedIndex: Int = 0

        fun setSelectedIndex(index: Int) {
            Logger.debug(TAG, "setSelectedIndex " + index)
            selectedIndex = index
            // notifyDataSetChanged makes the list rebind its rows so the highlight moves.
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            // A recycled row is reused when given. Both styling branches below reset the
            // indicator, background, height and selection, so state left from another position is
            // overwritten.
            if (null == convertView) {
                val vi = LayoutInflater.from(getContext())
                convertView = vi.inflate(R2.layout.playlist_item, parent, false)
            }

            val resources = this@PlaylistView.resources
            val metaData = items[position]
            val topText = convertView!!.findViewById(R2.id.playlistItemTextTopLine) as TextView
            // A null title falls back to the unknown-title string.
            val title = if (null != metaData!!.title)
                metaData!!.title
            else
                resources.getString(R2.string.playlist_unknown_title)
            topText.text = title
            val bottomText = convertView!!.findViewById(R2.id.playlistItemTextBottomLine) as TextView
            // compile artist and album text string
            var artistAlbum: String
            // The bottom line is first part, separator, second part, joined by spaces. The first
            // part is albumArtist or the unknown-artist string, and the second is artist or the
            // unknown-album string. For example, albumArtist "A" with a null artist gives "A", the
            // separator, then the unknown-album string.
            if (null != metaData!!.albumArtist) {
                artistAlbum = metaData!!.albumArtist + " " + resources.getString(R2.string.playlist_artist_album_separator) + " "
                if (null != metaData!!.artist)
                    artistAlbum += metaData!!.artist
                else
                    artistAlbum += resources.getString(R2.string.playlist_unknown_album)
            } else {
                if (null != metaData!!.artist)
                    artistAlbum = resources.getString(R2.string.playlist_unknown_artist) + " " + resources.getString(R2.string.playlist_artist_album_separator) + " " + metaData!!.artist
                else
                    artistAlbum = resources.getString(R2.string.playlist_unknown_artist) + " " + resources.getString(R2.string.playlist_artist_album_separator) + " " + resources.getString(R2.string.playlist_unknown_album)
            }
            bottomText.text = artistAlbum
            // Zeit
            var durationInMs = 0
            // duration is read as milliseconds; a value that does not parse leaves 0, which shows
            // as 00:00.
            try {
                durationInMs = Integer.valueOf(metaData!!.duration)
            } catch (exception: NumberFormatException) {
            }

            // For example, 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as 1:02:05.
            // 185000 ms gives 185 s, shown as 03:05; the hours field appears only when it is
            // nonzero.
            val timeInSeconds = durationInMs / 1000
            val sec = timeInSeconds % 60
            val min = timeInSeconds / 60 % 60
            val hrs = timeInSeconds / 3600

            val text = if (hrs > 0)
                String.format("%d:%02d:%02d", hrs, min, sec)
            else
                String.format("%02d:%02d", min, sec)

            val totalTime = convertView!!.findViewById(R2.id.playlistItemTotalTime) as TextView
            totalTime.text = text

            val playIndicator = convertView!!.findViewById(R2.id.playlistItemPlayingIndicator) as ImageView
            // Select Styling
            var textColor = resources.getColor(R2.color.playlist_text)
            // The selected row shows the playing icon only while the player plays; when paused it
            // keeps the highlight but hides the icon.
            if (selectedIndex == position) {
                if (player!!.isPlaying()) {
                    playIndicator.visibility = View.VISIBLE
                    playIndicator.setImageDrawable(resources.getDrawable(R2.drawable.playlist_item_playing))
                } else {
                    playIndicator.visibility = View.INVISIBLE
                }
                convertView.setBackgroundColor(resources.getColor(R2.color.playlist_item_selected))
                // The row height switches between the selected and unselected dimensions through
                // the layoutParams set on inflation.
                convertView.layoutParams.height = resources.getDimension(R2.dimen.playlistItem_height_selected).toInt()
                topText.isSelected = (true)
                textColor = resources.getColor(R2.color.playlist_text_selected)
                bottomText.isSelected = (true)
            } else {
                playIndicator.visibility = View.INVISIBLE
                convertView.setBackgroundColor(Color.TRANSPARENT)
                convertView.layoutParams.height = resources.getDimension(R2.dimen.playlistItem_height_unselected).toInt()
                topText.isSelected = (false)
                bottomText.isSelected = (false)
            }
            // The color is applied after both branches, so unselected rows keep the default
            // playlist_text color.
            topText.setTextColor(textColor)
            bottomText.setTextColor(textColor)
            totalTime.setTextColor(textColor)
            return convertView
        }
    }

    companion object {
        private val TAG = "PlaylistView"
    }
}
