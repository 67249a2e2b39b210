package com.alvavex.svenbenny.mibkit.events;

/**
 * A jump to a search hit at mPath.
 */
public class SearchJumpEvent {

	public String mPath = null;
}
