package com.calravik.retail.android.internal.service;

import java.util.UUID;

/**
 * The id of this run of the Plot service, which its events carry. a() is getSessionId().
 */
public final class SessionInfo {
    private final String sessionId = UUID.randomUUID().toString();

    public final String getSessionId() {
        return sessionId;
    }

    public final String a() {
        return getSessionId();
    }
}
