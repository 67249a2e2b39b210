package com.alvavex.svenbenny.mibkit.events;

/**
 * 1 starts the inline videos, any other value pauses them.
 */
public class MediaVideoEvent {

	private final int videoEnable;

	public MediaVideoEvent(int videoEnable) {
		this.videoEnable = videoEnable;
	}

	public int getVideoEnable() {
		return videoEnable;
	}
}
