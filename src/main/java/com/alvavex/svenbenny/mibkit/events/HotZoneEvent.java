package com.alvavex.svenbenny.mibkit.events;

/**
 * A tap in the hot zones given as bit flags in mZone.
 */
public class HotZoneEvent {

	public int mZone = 0;
}
