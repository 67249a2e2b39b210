package com.calravik.retail.android.internal.scheduling;

import com.calravik.retail.android.internal.util.Completion;

/**
 * Requests the device's location and schedules the next request. a(Completion, boolean) is
 * requestLocation, a() is scheduleNextRequest.
 */
public interface LocationScheduler {

    void requestLocation(Completion completion, boolean forced);

    void scheduleNextRequest();

    default void a(Completion completion, boolean forced) {
        requestLocation(completion, forced);
    }

    default void a() {
        scheduleNextRequest();
    }
}
