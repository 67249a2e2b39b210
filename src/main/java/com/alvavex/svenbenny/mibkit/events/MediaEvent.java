package com.alvavex.svenbenny.mibkit.events;

/**
 * An action (play, pause, ...) on the media item with mMediaId.
 */
public class MediaEvent {

	public String mMediaId = null;
	public String mAction = null;
}
