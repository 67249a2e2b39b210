/*
 * Finishes a cycle that got a fix: after the fetcher reports, it sets the status to found if the
 * fetch succeeded, hands the fix and its fences to the scheduler's location processor, and then
 * fires the completion.
 */
package com.calravik.retail.android.internal.scheduling;

import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.util.Completion;

import java.util.List;

final class LocationResultHandler implements LocationFetcher.FetchListener {
    final Completion completion;
    final BasicLocationService scheduler;
    final List fences;
    final LocationFix fix;

    LocationResultHandler(BasicLocationService scheduler, LocationFix fix, List fences, Completion completion) {
        this.scheduler = scheduler;
        this.fix = fix;
        this.fences = fences;
        this.completion = completion;
    }

    @Override
    public final void onFinished(boolean success) {
        if (success) {
            scheduler.statusSink.setStatus(LocationStatus.LOCATION_FOUND);
        }

        // Processing runs whether or not the fetch succeeded, and always before the completion, so
        // the next alarm is set only after the fix is processed.
        scheduler.locationProcessor.process(fix, fences);

        completion.onComplete();
    }
}
