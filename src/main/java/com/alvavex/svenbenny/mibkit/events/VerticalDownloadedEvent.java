package com.alvavex.svenbenny.mibkit.events;

/**
 * The vertical verticalLink of the issue at issueUrl has been downloaded; the pager redraws.
 */
public class VerticalDownloadedEvent {

	public final String issueUrl;
	public final String verticalLink;
	public final int verticalPosition;

	public VerticalDownloadedEvent(String issueUrl, String verticalLink, int verticalPosition) {
		this.issueUrl = issueUrl;
		this.verticalLink = verticalLink;
		this.verticalPosition = verticalPosition;
	}
}
