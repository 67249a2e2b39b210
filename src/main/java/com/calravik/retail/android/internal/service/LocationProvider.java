/*
 * Asks Android's LocationManager for a single fix and delivers one answer to a listener through
 * the TaskQueue. The network provider is chosen when it is enabled, else GPS. The fix and a
 * 60-second timeout both run on the calling thread's looper, or on the main looper if that thread
 * has none. The first of these outcomes wins: a fix, the timeout, no enabled provider, or a
 * SecurityException. A per-request AtomicBoolean drops every later outcome, and the winner is
 * submitted as a task, so the listener runs on the queue rather than on the looper thread.
 */
package com.calravik.retail.android.internal.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calravik.retail.android.internal.scheduling.Task;
import com.calravik.retail.android.internal.scheduling.TaskQueue;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One location from Android's LocationManager, from the network provider when it is on, else from
 * GPS. The answer comes as a task on the queue: the location, or empty when no provider is on,
 * the permission is missing or a minute passes without a fix.
 */
public final class LocationProvider {
    /**
     * Sixty seconds in milliseconds; after that the request gives up.
     */
    private static final long TIMEOUT_MILLIS = 60 * 1000;

    private final Context context;
    private final TaskQueue taskQueue;

    public LocationProvider(Context context, TaskQueue taskQueue) {
        this.context = context;
        this.taskQueue = taskQueue;
    }

    public final void requestLocation(final Listener listener) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Created for each request and shared by the fix callback and the timeout, so exactly one
        // of them answers.
        final AtomicBoolean answered = new AtomicBoolean();
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        if (provider == null) {
            answer(listener, answered, Optionals.<Location>c());
            return;
        }

        // requestSingleUpdate and the Handler both need a looper, and the main looper covers
        // callers on threads without one.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The handler is new for each request, so removing everything removes only the
                // pending timeout.
                handler.removeCallbacksAndMessages(null);
                answer(listener, answered, new Present<>(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // With the location permission missing this throws, and the request ends at once
            // without posting a timeout.
            locationManager.requestSingleUpdate(provider, locationListener, looper);
        } catch (SecurityException noPermission) {
            answer(listener, answered, Optionals.<Location>c());
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops the still-pending update so that a late fix is not delivered after the
                // timeout has answered.
                locationManager.removeUpdates(locationListener);
                answer(listener, answered, Optionals.<Location>c());
            }
        }, TIMEOUT_MILLIS);
    }

    private void answer(final Listener listener, AtomicBoolean answered, final Optional<Location> location) {
        // Only the first caller flips the flag; a fix arriving just after the timeout has answered
        // is dropped here.
        if (answered.compareAndSet(false, true)) {
            taskQueue.submit(new Task() {
                @Override
                public final void run() {
                    listener.onLocationUpdate(location);
                }
            });
        }
    }

    public interface Listener {
        void onLocationUpdate(Optional<Location> location);
    }
}
