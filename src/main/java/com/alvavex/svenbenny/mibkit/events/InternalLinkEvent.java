package com.alvavex.svenbenny.mibkit.events;

/**
 * A link to a screen of the app itself.
 */
public class InternalLinkEvent {

	public String mDestination = null;
}
