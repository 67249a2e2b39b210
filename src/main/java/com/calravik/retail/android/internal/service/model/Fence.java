package com.calravik.retail.android.internal.service.model;

import android.location.Location;

import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.model.Trigger;

import java.util.List;

/**
 * A circular geofence from the fence server: centre in degrees, radius in metres, and its triggers.
 */
public final class Fence implements Region {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final double radius;
    private final List<Trigger> triggers;

    public Fence(String id, double latitude, double longitude, double radius, List<Trigger> triggers) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.triggers = triggers;
    }

    public final String getId() {
        return id;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final double getRadius() {
        return radius;
    }

    @Override
    public final List<Trigger> getTriggers() {
        return triggers;
    }

    /** Metres from the given point to the fence's edge; 0 inside the fence. */
    public final double distanceTo(double lat, double lng) {
        float[] result = new float[1];
        Location.distanceBetween(lat, lng, latitude, longitude, result);
        return Math.max(0, result[0] - radius);
    }
}
