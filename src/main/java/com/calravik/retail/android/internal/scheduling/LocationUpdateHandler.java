/*
 * Passes a location result, empty or not, from the location provider to the LocationWaiter of the
 * current cycle.
 */
package com.calravik.retail.android.internal.scheduling;

import android.location.Location;

import com.calravik.retail.android.internal.service.LocationProvider;
import com.calravik.retail.android.internal.util.Optional;

final class LocationUpdateHandler implements LocationProvider.Listener {
    final LocationWaiter waiter;
    final BasicLocationService scheduler;

    LocationUpdateHandler(BasicLocationService scheduler, LocationWaiter waiter) {
        this.scheduler = scheduler;
        this.waiter = waiter;
    }

    @Override
    public final void onLocationUpdate(Optional<Location> location) {
        LocationWaiter target = waiter;
        // The location is written and checkComplete is called as one step under the waiter's lock,
        // so other code holding that lock sees both or neither.
        synchronized (target.lock) {
            target.location = location;
            target.checkComplete();
        }
    }
}
