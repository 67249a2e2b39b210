package com.alvavex.svenbenny.mibkit.events;

/**
 * The vertical at mPosition of the issue mIssueGUID became the current one (-1: none).
 */
public class VerticalSelectedEvent {

	public int mPosition = -1;
	public String mIssueGUID = null;
}
