/*
 * Runs one location cycle: it asks the location provider for a fix and, in parallel, asks the
 * region client for the device's fences, handing both answers to one LocationWaiter. The waiter's
 * ResultListener logs an analytics event and passes the fix, or its absence, to the location
 * fetcher. The fetcher's handler then fires a Completion that queues a task to record the request
 * time and set an alarm for the next request. The requestInProgress flag is shared across these
 * steps: it is set when a cycle starts and cleared only once the alarm is scheduled, so
 * overlapping non-forced requests are dropped.
 */
package com.calravik.retail.android.internal.scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventLogger;
import com.calravik.retail.android.internal.service.LocationProvider;
import com.calravik.retail.android.internal.service.MotionTracker;
import com.calravik.retail.android.internal.service.PendingIntentFactory;
import com.calravik.retail.android.internal.service.PlotSettings;
import com.calravik.retail.android.internal.service.RegionClient;
import com.calravik.retail.android.internal.service.SessionInfo;
import com.calravik.retail.android.internal.service.model.Fence;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Completion;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BasicLocationService implements LocationScheduler {

    private final LocationProvider locationProvider;
    private final RegionClient regionClient;
    private final EventLogger analytics;
    private final SessionInfo sessionInfo;
    private final Clock clock;
    private final AlarmScheduler alarmScheduler;
    private final PendingIntentFactory pendingIntents;
    private final MotionTracker locationStore;
    private final PlotSettings settings;
    private final DelayProvider delayProvider;
    private final LocationFetcher locationFetcher;
    private final TaskQueue taskQueue;
    /**
     * Package-visible so that the result handlers can update the status.
     */
    final LocationStatus statusSink;
    /**
     * Package-visible so that LocationResultHandler can hand the fix and fences to it.
     */
    final LocationProcessor locationProcessor;
    private final Context context;
    /**
     * Set when a cycle starts and cleared in scheduleAlarm; while it is true, only a forced call
     * starts another cycle.
     */
    private boolean requestInProgress = false;

    public BasicLocationService(LocationProvider locationProvider,
                                RegionClient regionClient,
                                EventLogger analytics,
                                SessionInfo sessionInfo,
                                Clock clock,
                                AlarmScheduler alarmScheduler,
                                PendingIntentFactory pendingIntents,
                                MotionTracker locationStore,
                                PlotSettings settings,
                                DelayProvider delayProvider,
                                LocationFetcher locationFetcher,
                                LocationProcessor locationProcessor,
                                TaskQueue taskQueue,
                                LocationStatus statusSink,
                                Context context) {
        this.locationProvider = locationProvider;
        this.regionClient = regionClient;
        this.analytics = analytics;
        this.sessionInfo = sessionInfo;
        this.clock = clock;
        this.alarmScheduler = alarmScheduler;
        this.pendingIntents = pendingIntents;
        this.locationStore = locationStore;
        this.settings = settings;
        this.delayProvider = delayProvider;
        this.locationFetcher = locationFetcher;
        this.locationProcessor = locationProcessor;
        this.taskQueue = taskQueue;
        this.statusSink = statusSink;
        this.context = context;
    }

    @Override
    public final void requestLocation(final Completion completion, boolean forced) {
        // A forced call starts a new cycle even if one is still pending, so two cycles can be in
        // flight at once.
        if (!requestInProgress || forced) {
            requestInProgress = true;

            final LocationWaiter waiter = new LocationWaiter(new LocationWaiter.ResultListener() {
                @Override
                public final void onResult(final Optional<Location> location, final List<Fence> fences) {
                    final Completion done = new Completion() {
                        @Override
                        public final void onComplete() {
                            // Bookkeeping runs as a task on the task queue rather than on the
                            // thread that delivered the fetch result.
                            taskQueue.submit(new Task() {
                                @Override
                                public final void run() {

                                    Calendar now = clock.getCalendar();
                                    long timeMillis = now.getTimeInMillis();

                                    // Stores the moment the cycle finished, taken from the
                                    // injected clock, not the moment it started.
                                    settings.setLastLocationRequestTime(timeMillis);
                                    // The same possibly empty location decides the delay, so a
                                    // failed fix still leads to a next request.
                                    scheduleAlarm(delayProvider.computeDelay(location));

                                    completion.onComplete();
                                }
                            });
                        }
                    };

                    if (!location.isEmpty()) {

                        Location successfulLocation = location.get();
                        Logger.log(context, "Plot/BasicLocationService",
                                "Got location: %f,%f", successfulLocation.getLatitude(), successfulLocation.getLongitude());
                        // Fixes are recorded before fetching, so the motion tracker already holds
                        // this fix when the delay is computed later.
                        locationStore.addLocation(successfulLocation);

                        // log event for successful location request
                        Map<String, String> attributes = new HashMap<>(2);
                        // The value is the latitude and longitude joined by a comma, for example
                        // "52.1,4.3".
                        attributes.put("location", successfulLocation.getLatitude() + "," + successfulLocation.getLongitude());
                        attributes.put("accuracy", successfulLocation.getAccuracy() + "");
                        analytics.logEvent(
                                sessionInfo.getSessionId(), "location_acquired", clock.getTime(), attributes);

                        LocationFix fix = new LocationFix(successfulLocation.getLatitude(),
                                successfulLocation.getLongitude(),
                                successfulLocation.getAccuracy());

                        // The handler carries the fence list that arrived with this fix, so
                        // processing uses the fences from the same cycle.
                        locationFetcher.fetch(fix, new LocationResultHandler(BasicLocationService.this, fix, fences, done));
                    } else {
                        statusSink.setStatus(LocationStatus.NO_LOCATION);

                        Logger.log(context, "Plot/BasicLocationService",
                                "Failed to obtain your current location. To make sure that " +
                                        "it is possible to receive a location enable " +
                                        "WIFI, enable location services and ensure " +
                                        "an internet connection is available."
                        );

                        // log event for unsuccessful location request
                        Map<String, String> attributes = new HashMap<>(1);
                        // Failures log the same event name as successes; an empty location
                        // attribute marks the failure and no accuracy is sent.
                        attributes.put("location", "");
                        analytics.logEvent(
                                sessionInfo.getSessionId(), "location_acquired", clock.getTime(), attributes);

                        // Even without a fix the fetcher is called, and its handler only fires
                        // done, so the next alarm is still set.
                        locationFetcher.fetchWithoutLocation(new NoLocationHandler(BasicLocationService.this, done));
                    }
                }
            });

            // Location and fences are requested at the same time, and both feed the same waiter.
            locationProvider.requestLocation(new LocationUpdateHandler(this, waiter));

            Optional<String> deviceId = settings.getDeviceId();

            if (deviceId.isEmpty()) {
                // With no device id there is no fence call, so the waiter gets an empty list at
                // once instead of a fetched one.
                waiter.setFences(Collections.<Fence>emptyList());
            } else {
                regionClient.fetchFences(deviceId.get(), new FenceCallback(this, waiter));
            }
        }
    }

    private void scheduleAlarm(double delaySeconds) {
        // Rounds to whole seconds, so 44.6 becomes 45.
        long delay = Math.round(delaySeconds);

        Logger.log(context, "Plot/BasicLocationService",
                "Next location will be requested in %d seconds.", delay);

        String requestAction = ActionNames.getAction(context, "plot.internal.location_request");
        Intent intent = new Intent(requestAction, null, context, PlotBackgroundService.class);

        // Request code 0 with FLAG_UPDATE_CURRENT gives a PendingIntent matching any earlier one
        // for this action, so the cancel below targets the pending alarm.
        PendingIntent pendingIntent = pendingIntents.getService(0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // replace a previously scheduled request
        alarmScheduler.cancel(pendingIntent);
        alarmScheduler.schedule(delay, pendingIntent);

        // Cleared only after the alarm is set, so a new non-forced cycle can start only once the
        // next one is already booked.
        requestInProgress = false;
    }

    @Override
    public final void scheduleNextRequest() {
        // Skips the location-based calculation and schedules after the provider's minimum delay;
        // this also clears requestInProgress.
        scheduleAlarm(delayProvider.getMinDelaySeconds());
    }
}
