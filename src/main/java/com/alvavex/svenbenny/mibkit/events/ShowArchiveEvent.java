package com.alvavex.svenbenny.mibkit.events;

/**
 * 1 shows the archive button of the library.
 */
public class ShowArchiveEvent {

	private final int showButton;

	public ShowArchiveEvent(int showButton) {
		this.showButton = showButton;
	}

	public int showButton() {
		return showButton;
	}
}
