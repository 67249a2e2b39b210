/*
 * Passes the fence list from the region client to the LocationWaiter that also receives this
 * cycle's location.
 */
package com.calravik.retail.android.internal.scheduling;

import com.calravik.retail.android.internal.service.RegionClient;
import com.calravik.retail.android.internal.service.model.Fence;

import java.util.List;

final class FenceCallback implements RegionClient.FenceListener {
    final LocationWaiter waiter;
    final BasicLocationService scheduler;

    FenceCallback(BasicLocationService scheduler, LocationWaiter waiter) {
        this.scheduler = scheduler;
        this.waiter = waiter;
    }

    @Override
    public final void onFences(List<Fence> fences) {
        waiter.setFences(fences);
    }
}
