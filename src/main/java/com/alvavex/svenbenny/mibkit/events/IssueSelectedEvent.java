package com.alvavex.svenbenny.mibkit.events;

/**
 * The issue with mIssueGUID was selected again.
 */
public class IssueSelectedEvent {

	public String mIssueGUID = null;
}
