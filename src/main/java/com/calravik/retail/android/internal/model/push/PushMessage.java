package com.calravik.retail.android.internal.model.push;

/**
 * A push message for the Plot service; its type says what to do ("refresh": ask for a location soon).
 */
public final class PushMessage {
    private final String type;

    public PushMessage(String type) {
        this.type = type;
    }

    public final String getType() {
        return type;
    }
}
