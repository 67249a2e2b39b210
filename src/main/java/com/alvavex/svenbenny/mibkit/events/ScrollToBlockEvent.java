package com.alvavex.svenbenny.mibkit.events;

/**
 * Scrolls the vertical at mPosition to the block mBlockID, with an optional action on it.
 */
public class ScrollToBlockEvent {

	public int mPosition = -1;
	public String mBlockID = null;
	public String mAction = null;
}
