package com.calravik.retail.android.internal.model;

/**
 * A position of the device: latitude and longitude in degrees, accuracy in metres.
 */
public final class LocationFix {
    private final double latitude;
    private final double longitude;
    private final float accuracy;

    public LocationFix(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final float getAccuracy() {
        return accuracy;
    }
}
