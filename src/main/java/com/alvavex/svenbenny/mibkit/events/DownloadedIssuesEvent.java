package com.alvavex.svenbenny.mibkit.events;

/**
 * Tells the library that its downloaded issues changed; 1 shows the downloaded-issues button.
 */
public class DownloadedIssuesEvent {

	public int mDownloadedIssuesButton = 0;
}
