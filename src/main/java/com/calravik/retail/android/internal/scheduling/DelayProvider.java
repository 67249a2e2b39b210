package com.calravik.retail.android.internal.scheduling;

import android.location.Location;

import com.calravik.retail.android.internal.util.Optional;

/**
 * Seconds to wait until the next location request.
 */
public interface DelayProvider {

    double computeDelay(Optional<Location> location);

    double getMinDelaySeconds();
}
