package com.calravik.retail.android.internal.scheduling;

import android.location.Location;

import com.calravik.retail.android.internal.service.model.Fence;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/**
 * Collects the two halves of a location request, the location and the stored fence list, which
 * arrive in either order, and hands both to its listener once, when the second one is in.
 */
final class LocationWaiter {
    final Object lock = new Object();
    Optional<Location> location;
    private List<Fence> fences;
    private boolean delivered;
    private final ResultListener listener;

    LocationWaiter(ResultListener listener) {
        this.listener = listener;
    }

    final void setFences(List<Fence> fences) {
        synchronized (lock) {
            this.fences = fences;
            checkComplete();
        }
    }

    /** Callers hold lock. */
    final void checkComplete() {
        if (location != null && fences != null && !delivered) {
            delivered = true;
            listener.onResult(location, fences);
        }
    }

    interface ResultListener {
        void onResult(Optional<Location> location, List<Fence> fences);
    }
}
