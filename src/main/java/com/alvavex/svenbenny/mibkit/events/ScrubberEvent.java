package com.alvavex.svenbenny.mibkit.events;

/**
 * Shows, hides ("off") or toggles the scrubber.
 */
public class ScrubberEvent {

	public String mAction = null;
}
