package com.alvavex.svenbenny.mibkit.events;

/**
 * Shows the search page.
 */
public class SearchPageEvent {

	public boolean show = false;
}
