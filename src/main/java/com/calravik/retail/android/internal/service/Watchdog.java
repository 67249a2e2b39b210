package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.scheduling.LocationScheduler;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Completion;

/**
 * Starts the Plot service with the watchdog action every 15 minutes, so location requests go on
 * if their alarm was lost. a() starts it, b() stops it, a(Completion) is the check it runs.
 */
public final class Watchdog {
    private static final long INTERVAL_SECONDS = 15 * 60;

    private final Context context;
    private final AlarmScheduler alarmScheduler;
    private final LocationScheduler locationScheduler;

    public Watchdog(Context context, AlarmScheduler alarmScheduler, LocationScheduler locationScheduler) {
        this.context = context;
        this.alarmScheduler = alarmScheduler;
        this.locationScheduler = locationScheduler;
    }

    public final void a() {
        alarmScheduler.scheduleRepeating(INTERVAL_SECONDS, watchdogIntent());
    }

    public final void b() {
        PendingIntent watchdog = watchdogIntent();
        alarmScheduler.cancel(watchdog);
        watchdog.cancel();
    }

    /** Requests a location when no location request is scheduled; completion runs when done. */
    public final void a(Completion completion) {
        Intent request = new Intent(ActionNames.getAction(context, "plot.internal.location_request"), null,
                context, PlotBackgroundService.class);
        if (alarmScheduler.getService(0, request, PendingIntent.FLAG_NO_CREATE) == null) {
            locationScheduler.requestLocation(completion, false);
        } else {
            completion.onComplete();
        }
    }

    private PendingIntent watchdogIntent() {
        Intent intent = new Intent(ActionNames.getAction(context, "plot.internal.watchdog"), null,
                context, PlotBackgroundService.class);
        return alarmScheduler.getService(1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
