package com.alvavex.svenbenny.mibkit.events;

/**
 * Fires the trigger mTriggerId.
 */
public class TriggerEvent {

	public String mTriggerId = null;
}
