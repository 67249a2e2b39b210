/*
 * Shows the notifications of fired triggers and records each one as sent, records handled
 * geotriggers, cancels what was shown, and acts on a tapped notification. A notification's id hash
 * is its Android notification id under a fixed tag, and also the request code of its tap intent.
 * That shared value lets cancel reach what show posted and keeps one tap intent per notification.
 * Each tap intent starts PlotBackgroundService with extras carrying the notification, the app's
 * launch PendingIntent and the landingPage and applink flags. Those extras match the parameters of
 * the tap method.
 */
package com.calravik.retail.android.internal.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Logger;

import java.util.List;

/**
 * Shows the notifications of the triggers that fired and records them as sent; records handled
 * geotriggers; opens what a tapped notification points to.
 */
public final class NotificationHandler {
    /**
     * The tag that both notify and cancel use; a notification is found only by this tag together
     * with its id.
     */
    private static final String TAG = "plot";
    /**
     * The channel id is fixed, while its user-visible name comes from channelName.
     */
    private static final String CHANNEL = "plot";

    private final Context context;
    private final PlotSettings settings;
    private final SentStore sentStore;
    private final EventLogger eventLogger;
    private final SessionInfo sessionInfo;
    private final Clock clock;
    private final String channelName;

    public NotificationHandler(Context context, PlotSettings settings, SentStore sentStore, EventLogger eventLogger,
                               SessionInfo sessionInfo, Clock clock, String channelName) {
        this.context = context;
        this.settings = settings;
        this.sentStore = sentStore;
        this.eventLogger = eventLogger;
        this.sessionInfo = sessionInfo;
        this.clock = clock;
        this.channelName = channelName;
    }

    /** Shows notifications, chosen from all the ones that fired, and records each as sent. */
    public final void a(List<FilterableNotification> notifications, List<FilterableNotification> all) {
        // Logs the shown count against the total, though every notification in the list is shown.
        Logger.log(context, "Plot/NotificationHandler", "Showing %d of %d notifications.", notifications.size(), all.size());
        for (FilterableNotification notification : notifications) {
            show(notification);
            // Stores the notification with the current time in epoch milliseconds right after it
            // is posted.
            sentStore.addNotification(notification, clock.getTime().getTime());
            // The clock is read again here, so the logged time can differ slightly from the stored
            // send time.
            eventLogger.a(sessionInfo.getSessionId(), "notification_sent", clock.getTime());
        }
    }

    /** Records the handled geotriggers, out of all the ones that fired, as sent. */
    public final void b(List<Geotrigger> handled, List<Geotrigger> all) {
        Logger.log(context, "Plot/NotificationHandler", "%d of %d geotriggers handled.", handled.size(), all.size());
        for (Geotrigger geotrigger : handled) {
            // Geotriggers are only stored, with their time, and nothing is shown for them.
            sentStore.addGeotrigger(geotrigger, clock.getTime().getTime());
        }
    }

    /** Removes the notifications it has shown. */
    public final void a() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (SentNotification sent : sentStore.c()) {
            // Uses the same tag and id hash that show passed to notify, so each stored
            // notification maps to its posted one.
            manager.cancel(TAG, sent.getNotification().getId().hashCode());
        }
    }

    /** A shown notification was tapped: opens its web page or app link, else the app. */
    public final void a(FilterableNotification notification, PendingIntent pendingIntent, boolean landingPage, boolean applink) {
        eventLogger.a(sessionInfo.getSessionId(), "notification_opened", clock.getTime());
        // The data string is opened as a URI with ACTION_VIEW. NEW_TASK is needed because the
        // context need not be an activity.
        if (landingPage || applink) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getData()));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (applink) {
                // For an app link the intent is bound to this app's package, so only this app can
                // handle it.
                view.setPackage(context.getPackageName());
            }
            context.startActivity(view);
        } else if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is only logged, so the tap produces no error beyond
                // the log entry.
                Logger.logError(context, "Plot/NotificationHandler", "Could not open the app", e);
            }
        }
    }

    private void show(FilterableNotification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26 on; creating the same channel id again does not make a second
        // one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        String data = notification.getData();
        boolean landingPage = data != null && (data.startsWith("http://") || data.startsWith("https://"));
        boolean applink = !landingPage && data != null && !data.isEmpty();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        Intent clicked = new Intent(ActionNames.getAction(context, "plot.internal.clicked_notification"), null,
                context, PlotBackgroundService.class);
        clicked.putExtra("notification", notification);
        // The launch intent travels as a PendingIntent in the extras, so the tap handler can start
        // the app later.
        clicked.putExtra("pendingIntent", launch == null ? null : PendingIntent.getActivity(context, 0, launch, 0));
        clicked.putExtra("landingPage", landingPage);
        clicked.putExtra("applink", applink);
        // Two ids with the same hash share one slot, and the later notification replaces the
        // earlier one.
        int id = notification.getId().hashCode();

        // Falls back to the app icon and the default color when the settings give none.
        // Auto-cancel dismisses the notification on tap. FLAG_UPDATE_CURRENT with the id as
        // request code refreshes the extras when the same id is shown again.
        Notification shown = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(settings.getSmallIcon().getOrElse(context.getApplicationInfo().icon))
                .setColor(settings.getAccentColor().getOrElse(NotificationCompat.COLOR_DEFAULT))
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(notification.getMessage())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getService(context, id, clicked, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        manager.notify(TAG, id, shown);
    }
}
