package com.calravik.retail.android.internal.platform.json.message.parser;

import com.calravik.retail.android.internal.model.push.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON payload of a Plot push message, e.g. {"type":"refresh"}.
 */
public final class PayloadParser {
    private PayloadParser() {
    }

    public static PushMessage a(JSONObject json) throws JSONException {
        return new PushMessage(json.getString("type"));
    }
}
