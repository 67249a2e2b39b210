package com.alvavex.svenbenny.mibkit.events;

/**
 * Cancels the download of the issue whose URL (without its query) is issueUrlKey when cancelTask
 * is 1.
 */
public class CancelDownloadMibEvent {

	private final int cancelTask;
	private final String issueUrlKey;

	public CancelDownloadMibEvent(int cancelTask, String issueUrlKey) {
		this.cancelTask = cancelTask;
		this.issueUrlKey = issueUrlKey;
	}

	public int getCancelTask() {
		return cancelTask;
	}

	public String getIssueUrlKey() {
		return issueUrlKey;
	}
}
