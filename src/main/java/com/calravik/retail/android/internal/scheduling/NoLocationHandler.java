/*
 * Ends a cycle that got no fix: whatever success flag the fetcher reports, it only fires the
 * completion it was given.
 */
package com.calravik.retail.android.internal.scheduling;

import com.calravik.retail.android.internal.util.Completion;

final class NoLocationHandler implements LocationFetcher.FetchListener {
    final Completion completion;
    final BasicLocationService scheduler;

    NoLocationHandler(BasicLocationService scheduler, Completion completion) {
        this.scheduler = scheduler;
        this.completion = completion;
    }

    @Override
    public final void onFinished(boolean success) {
        completion.onComplete();
    }
}
