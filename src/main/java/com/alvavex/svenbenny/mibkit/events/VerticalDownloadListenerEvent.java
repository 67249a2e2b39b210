package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

/**
 * Registers (action 0) or removes (action 1) a listener on the download of the vertical
 * verticalLink of the issue at issueUrl.
 */
public class VerticalDownloadListenerEvent {

	private final int action;
	private final MIBDownloadService.DownloadListener listener;
	private final String issueUrl;
	private final String verticalLink;

	public VerticalDownloadListenerEvent(int action, MIBDownloadService.DownloadListener listener, String issueUrl,
			String verticalLink) {
		this.action = action;
		this.listener = listener;
		this.issueUrl = issueUrl;
		this.verticalLink = verticalLink;
	}

	public int getAction() {
		return action;
	}

	public MIBDownloadService.DownloadListener getListener() {
		return listener;
	}

	public String getIssueUrl() {
		return issueUrl;
	}

	public String getVerticalLink() {
		return verticalLink;
	}
}
