package com.alvavex.svenbenny.mibkit.events;

/**
 * An action (show, hide, toggle) on the popup mPopup.
 */
public class PopupEvent {

	public String mPopup = null;
	public String mAction = null;
}
