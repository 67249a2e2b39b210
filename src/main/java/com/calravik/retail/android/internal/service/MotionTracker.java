package com.calravik.retail.android.internal.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.calravik.retail.android.internal.service.database.DatabaseProvider;

/**
 * The locations of the last hour, and how the device moves from them: its speed between the last
 * two, whether it stands still (the last three within 50 m of each other) and whether it travels
 * in a vehicle (faster than 7 m/s, about 25 km/h). a() forgets locations older than an hour.
 */
public final class MotionTracker implements TransportDetector {
    private static final long KEEP_MILLIS = 3600 * 1000;
    private static final float STALLED_METRES = 50;
    private static final double TRANSPORT_SPEED = 7;

    private final DatabaseProvider databaseProvider;
    private final Clock clock;

    public MotionTracker(DatabaseProvider databaseProvider, Clock clock) {
        this.databaseProvider = databaseProvider;
        this.clock = clock;
    }

    public final void addLocation(Location location) {
        ContentValues values = new ContentValues();
        values.put("time", clock.getTime().getTime());
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("accuracy", location.getAccuracy());
        databaseProvider.openDatabase().insert("locations", null, values);
    }

    public final boolean hasEnoughLocations() {
        return latest(2).length == 2;
    }

    /** Metres per second between the last two locations. */
    public final double getSpeed() {
        double[][] last = latest(2);
        if (last.length < 2 || last[0][0] <= last[1][0]) {
            return 0;
        }
        return distance(last[0], last[1]) / ((last[0][0] - last[1][0]) / 1000);
    }

    public final boolean isStalled() {
        double[][] last = latest(3);
        return last.length == 3 && distance(last[0], last[1]) <= STALLED_METRES
                && distance(last[0], last[2]) <= STALLED_METRES && distance(last[1], last[2]) <= STALLED_METRES;
    }

    @Override
    public final boolean isInTransport() {
        return hasEnoughLocations() && getSpeed() > TRANSPORT_SPEED;
    }

    public final void a() {
        databaseProvider.openDatabase().delete("locations", "time < ?",
                new String[]{String.valueOf(clock.getTime().getTime() - KEEP_MILLIS)});
    }

    /** Up to count rows {time, latitude, longitude}, the newest first. */
    private double[][] latest(int count) {
        Cursor cursor = databaseProvider.openDatabase().query("locations",
                new String[]{"time", "latitude", "longitude"}, null, null, null, null, "time DESC", String.valueOf(count));
        try {
            double[][] rows = new double[cursor.getCount()][];
            for (int i = 0; cursor.moveToNext(); i++) {
                rows[i] = new double[]{cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2)};
            }
            return rows;
        } finally {
            cursor.close();
        }
    }

    private static float distance(double[] a, double[] b) {
        float[] result = new float[1];
        Location.distanceBetween(a[1], a[2], b[1], b[2], result);
        return result[0];
    }
}
