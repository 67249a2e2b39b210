package com.alvavex.svenbenny.mibkit.events;

/**
 * A bookmark added (mType 1) or removed (mType 2) for a vertical of an issue.
 */
public class FavoriteEvent {

	public int mType = 0;
	public String mIssueID = null;
	public String mVerticalID = null;
	public int mVerticalPosition = -1;
}
