package com.alvavex.svenbenny.mibkit.events;

/**
 * A jump to a path inside the issue, or to the vertical at mVerticalPosition when no path is set.
 */
public class JumpEvent {

	public String mPath = null;
	public int mVerticalPosition = -1;
}
