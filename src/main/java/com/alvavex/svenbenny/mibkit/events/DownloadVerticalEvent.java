package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

/**
 * Asks for the vertical verticalLink of the issue at issueUrl to be downloaded into
 * downloadDirectory at the given priority; the listener, when given, hears how it goes.
 */
public class DownloadVerticalEvent {

	private final String issueUrl;
	private final String userAgent;
	private final String downloadDirectory;
	private final String verticalLink;
	private final MIBDownloadService.DownloadListener listener;
	private final int priority;

	public DownloadVerticalEvent(String issueUrl, String userAgent, String downloadDirectory, String verticalLink,
			MIBDownloadService.DownloadListener listener, int priority) {
		this.issueUrl = issueUrl;
		this.userAgent = userAgent;
		this.downloadDirectory = downloadDirectory;
		this.verticalLink = verticalLink;
		this.listener = listener;
		this.priority = priority;
	}

	public String getIssueUrl() {
		return issueUrl;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getDownloadDirectory() {
		return downloadDirectory;
	}

	public String getVerticalLink() {
		return verticalLink;
	}

	public MIBDownloadService.DownloadListener getListener() {
		return listener;
	}

	public int getPriority() {
		return priority;
	}
}
