package com.calravik.retail.android.internal.service;

import android.content.Context;

import com.calravik.retail.android.internal.util.Logger;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * The Plot service's own events (location_acquired, enable_service, notification_sent...):
 * written to the log with their session, time and attributes.
 */
public final class EventLogger {
    private final Context context;

    public EventLogger(Context context) {
        this.context = context;
    }

    public final void logEvent(String sessionId, String name, Date time, Map<String, String> attributes) {
        Logger.log(context, "Plot/EventLogger", "%s at %tFT%<tT (session %s) %s", name, time, sessionId, attributes);
    }

    public final void a(String sessionId, String name, Date time) {
        logEvent(sessionId, name, time, Collections.<String, String>emptyMap());
    }
}
