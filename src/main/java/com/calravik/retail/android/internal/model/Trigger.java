package com.calravik.retail.android.internal.model;

/**
 * What fires when the device is inside a fence: a notification shown to the user or a geotrigger
 * handed to the app. It fires once the device has been inside for latency seconds.
 */
public final class Trigger {
    public static final String NOTIFICATION = "notification";
    public static final String GEOTRIGGER = "geotrigger";

    private final String id;
    private final String type;
    private final String message;
    private final String data;
    private final int latency;

    public Trigger(String id, String type, String message, String data, int latency) {
        this.id = id;
        this.type = type;
        this.message = message;
        this.data = data;
        this.latency = latency;
    }

    public final String getId() {
        return id;
    }

    public final String getType() {
        return type;
    }

    public final String getMessage() {
        return message;
    }

    public final String getData() {
        return data;
    }

    /** Seconds inside the fence before the trigger fires. */
    public final int getLatency() {
        return latency;
    }
}
