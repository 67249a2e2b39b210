/*
 * Plays a list of media URIs on top of MediaPlayerController. uris keeps the order, itemsByUri
 * maps each URI to its item, and currentIndex points at the item being played, or -1. addItem
 * reads the item's metadata once, and playAt opens an item with its selected flag. Completion
 * advances to the next item and stops after the last. onAudioPlaylistEvent turns events into add,
 * remove, play, pause and stop, inferring a play/pause toggle when the event names no action.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlaylistPlayer
    extends MediaPlayerController 
{

	private static final String TAG = "PlaylistPlayer";

	private Context context2;

	/**
	 * Adding the same URI twice puts two entries in uris, but the map keeps only the last item for
	 * that URI.
	 */
	private Map<Uri,PlaylistItem> itemsByUri = new HashMap<>();

	private List<Uri>             uris       = new ArrayList<>();

	/**
	 * -1 means nothing is open. It is reset when the playlist is cleared or when open fails.
	 */
	private int currentIndex = -1;

	public PlaylistPlayer(Context mContext, int type) {
		super(mContext, type);
		this.context2 = mContext;
	}

	public final void addItem(PlaylistItem item) {

		// initialize meta data
		final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			// Failures to set the source are logged and do not stop the method here.
			mmr.setDataSource(context2, item.uri);
		} catch (IllegalArgumentException e) {
			Logger.logException(TAG, "Unable to set data source for MediaMetaDataRetriever", e);
		}
		catch (SecurityException e) {
			Logger.logException(TAG, "Unable to set data source for MediaMetaDataRetriever", e);
		}

		// Every field holds the raw string from extractMetadata, which is null for a key the media
		// lacks.
		item.metaData = new MediaMetaData();
		item.metaData.trackNumber            = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		item.metaData.album                  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		item.metaData.artist                 = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		item.metaData.author                 = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
		item.metaData.composer               = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
		item.metaData.date                   = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		item.metaData.genre                  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		item.metaData.title                  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		item.metaData.year                   = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		item.metaData.duration               = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		item.metaData.numTracks              = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
		item.metaData.writer                 = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);
		item.metaData.mimeType               = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		item.metaData.albumArtist            = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		item.metaData.discNumber             = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
		item.metaData.compilation            = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION);
		item.metaData.hasAudio               = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
		item.metaData.hasVideo               = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
		item.metaData.width                  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		item.metaData.height                 = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		item.metaData.bitrate                = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		item.metaData.location               = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);

		// The rotation key exists only from API 17 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			item.metaData.rotation  = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		}
		try {
			mmr.release();
		} catch (Exception e) {
			Logger.debug(TAG, "Unable to release MediaMetaDataRetriever");
		}

		// Items are appended to the end, so indexes of existing items do not change.
		uris.add(item.uri);
		itemsByUri.put(item.uri, item);
	}

	public final void clearPlaylist(boolean onDemand) {

		Logger.debug(TAG, "clearPlaylist");
		// Both collections are emptied before stop, and currentIndex is reset afterwards.
		itemsByUri.clear();
		uris.clear();
		this.stop();
		currentIndex = -1;
	}

	/**
	 * Returns currentIndex, which is -1 when nothing is open.
	 */
	public final int isLooping() {
		return currentIndex;
	}

	public final void playAt(int index) {
		Logger.debug(TAG, "play " + index);

		if (index < 0 || index >= uris.size()) {
			Logger.error(TAG, "item not within 0...Playlist.size-1 range");
			return;
		} else {
			PlaylistItem item = itemsByUri.get(uris.get(index));

			if (item == null) {
				Logger.error(TAG, "unable to find PlaylistItem for " + uris.get(index).toString());
				return;
			} else {
				// The index is set before open and rolled back to -1 if open returns false.
				currentIndex = index;
				if (!open(item.uri, item.selected, true)) {
					currentIndex = -1;
				}
			}
		}
	}

	public final void playNext() {
		Logger.debug(TAG, "playNext");
		// From -1 this starts at index 0. At the last item it does nothing.
		int index = currentIndex + 1;
		if (index <= uris.size() - 1) {
			playAt(index);
		}
	}

	public final void playPrevious() {
		Logger.debug(TAG, "playPrevious");
		// At index 0, or when nothing is open, this does nothing.
		int index = currentIndex - 1;
		if (index >= 0) {
			playAt(index);
		}
	}

	@Override
	protected final void onPlaybackCompleted() {
		// When the last item finishes, currentIndex stays on it.
		int index = currentIndex + 1;
		if (index <= uris.size() - 1) {
			playAt(index);
		}
	}

	public final int getSize() {
		return uris.size();
	}

	/**
	 * Handle Event containing playlist information
	 */
	public final void onAudioPlaylistEvent(AudioPlaylistEvent evt) {
		Logger.debug(TAG, "got playlist event, uri: " + evt.mUri + " action: " + evt.mAction + " looping: " + evt.mLoop);
		// the event refers to the current item if it names it or names no item at all
		boolean fromCurrent = this.uri != null && this.uri.equals(evt.mUri);
		// this.uri comes from the parent controller. An event with no URI always applies to the
		// current item.
		if (evt.mUri == null) {
			fromCurrent = true;
		}

		// With no action: nothing loaded and no URI means the event is ignored; the current item
		// toggles between pause and play; any other URI plays.
		if (evt.mAction == null) {
			if (evt.mUri == null) {
				if (this.uri == null) {
					return;
				} else if (this.isPlaying()) {
					evt.mAction = "pause";
				} else {
					evt.mAction = "play";
				}
			} else {
				if (evt.mUri.equals(this.uri)) {
					if (this.isPlaying()) {
						evt.mAction = "pause";
					} else {
						evt.mAction = "play";
					}
				} else {
					evt.mAction = "play";
				}
			}
		}
		// The event's mLoop becomes the item's selected flag, which playAt passes to open.
		if (evt.mAction.equalsIgnoreCase("add")) {
			PlaylistItem pi = new PlaylistItem();
			pi.selected = evt.mLoop;
			pi.uri = evt.mUri;
			addItem(pi);
			Logger.debug(TAG, "Added, playlist size is now: " + uris.size());
		} else if (evt.mAction.equalsIgnoreCase("remove")) {
			// stop if its current
			if (fromCurrent) stop();
			// then remove
			Uri uri = evt.mUri;
			itemsByUri.remove(uri);
			// The index is taken before removal so currentIndex can follow its item. For example,
			// removing index 1 while index 3 plays makes it 2, and removing the playing index 3
			// also makes it 2. Both indexOf and remove act on the first occurrence.
			int removedIndex = uris.indexOf(uri);
			uris.remove(uri);
			if (removedIndex >= 0 && removedIndex <= currentIndex) {
				currentIndex--;
			}
		} else if (evt.mAction.equalsIgnoreCase("play")) {
			if (fromCurrent) {
				start();
			} else {
				// An unknown URI gives indexOf -1, which playAt rejects with an error log.
				playAt(uris.indexOf(evt.mUri));
			}
		} else if (evt.mAction.equalsIgnoreCase("pause")) {
			if (fromCurrent) pause();
		} else if (evt.mAction.equalsIgnoreCase("stop")) {
			if (fromCurrent) stop();
		}
	}

	public final MediaMetaData getMetaData(int index)
	{
		MediaMetaData	result	= null;

		// Out-of-range indexes, and URIs without an item, give null.
		if((index >= 0) && (index <= uris.size() - 1))
		{
			PlaylistItem pl	= itemsByUri.get(uris.get(index));
			if(pl != null)
			{
				result	= pl.metaData;
			}
		}

		return result;
	}
}
