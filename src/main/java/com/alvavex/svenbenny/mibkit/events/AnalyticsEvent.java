package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Posted on the EventBus for the analytics trackers. A screen tag, when set, stands for a screen
 * view; otherwise the description names the event and the parameters carry its values.
 */
public class AnalyticsEvent {

	public String mEventDescription = null;
	public Map<String, String> mParameters = new HashMap<String, String>();
	public String mScreenTag = null;
}
