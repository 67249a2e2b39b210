package com.alvavex.svenbenny.mibkit.events;

import android.net.Uri;

/**
 * Asks the audio playlist to add, remove, play, pause or stop an item.
 */
public class AudioPlaylistEvent {

	public Uri mUri = null;
	public String mAction = null;
	public boolean mLoop = false;
}
