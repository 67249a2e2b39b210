package com.calravik.retail.android.internal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Alarms that start the Plot service later, and the PendingIntents for them.
 * a(int, Intent, int) is getService, a(PendingIntent) is cancel.
 */
public final class AlarmScheduler implements PendingIntentFactory {
    private final Context context;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    @Override
    public final PendingIntent getService(int requestCode, Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /** Fires once, delaySeconds from now. */
    public final void schedule(long delaySeconds, PendingIntent operation) {
        alarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delaySeconds * 1000, operation);
    }

    /** Fires about every intervalSeconds, the first time one interval from now. */
    public final void scheduleRepeating(long intervalSeconds, PendingIntent operation) {
        alarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalSeconds * 1000, intervalSeconds * 1000, operation);
    }

    public final void cancel(PendingIntent operation) {
        alarmManager().cancel(operation);
    }

    public final PendingIntent a(int requestCode, Intent intent, int flags) {
        return getService(requestCode, intent, flags);
    }

    public final void a(PendingIntent operation) {
        cancel(operation);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
