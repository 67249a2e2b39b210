/*
 * Decides which triggers fire for one location fix and hands them to the NotificationHandler. The
 * fences passed in are merged by id with the repository's currently loaded fences, and only loaded
 * fences can count as inside. Each trigger's entry time lives in RegionEntries and is cleared
 * whenever its fence is not inside. A trigger fires once its latency has passed since entry and
 * the settings' cooldown has passed since its last send in SentStore. This class records no send
 * itself; NotificationHandler stores the fired notifications and geotriggers in SentStore.
 */
package com.calravik.retail.android.internal.scheduling;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.NotificationHandler;
import com.calravik.retail.android.internal.service.PlotSettings;
import com.calravik.retail.android.internal.service.RegionEntries;
import com.calravik.retail.android.internal.service.RegionRepository;
import com.calravik.retail.android.internal.service.SentStore;
import com.calravik.retail.android.internal.service.model.Fence;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides which fences a location is inside of and fires their triggers. A trigger fires when the
 * device has been inside its fence for the trigger's latency and it has not fired within the
 * cooldown period; leaving the fence resets its entry time. Notifications are shown, geotriggers
 * recorded.
 */
public final class LocationProcessor {
    private final RegionRepository regions;
    private final RegionEntries entries;
    private final SentStore sentStore;
    private final NotificationHandler notificationHandler;
    private final PlotSettings settings;
    private final Clock clock;

    public LocationProcessor(RegionRepository regions, RegionEntries entries, SentStore sentStore,
                             NotificationHandler notificationHandler, PlotSettings settings, Clock clock) {
        this.regions = regions;
        this.entries = entries;
        this.sentStore = sentStore;
        this.notificationHandler = notificationHandler;
        this.settings = settings;
        this.clock = clock;
    }

    /**
     * fences are those stored before this request's load; the ones loaded now are added, so the
     * entries of fences that are no longer loaded are reset too.
     */
    public final void process(LocationFix fix, List<Fence> fences) {
        // LinkedHashMap keeps the input order and collapses duplicate ids, and a loaded fence put
        // later replaces a stored fence with the same id.
        Map<String, Fence> all = new LinkedHashMap<>();
        for (Fence fence : fences) {
            all.put(fence.getId(), fence);
        }
        // Only membership in this map can make a fence count as inside, so fences that are stored
        // but not loaded always get their entries cleared.
        Map<String, Fence> loaded = new LinkedHashMap<>();
        for (Fence fence : regions.getFences()) {
            loaded.put(fence.getId(), fence);
            all.put(fence.getId(), fence);
        }

        long now = clock.getTime().getTime();
        // Seconds are turned into milliseconds, and an absent setting gives 0, so only the latency
        // then limits firing.
        long cooldownMillis = settings.u().getOrElse(0) * 1000L;
        ArrayList<FilterableNotification> notifications = new ArrayList<>();
        ArrayList<Geotrigger> geotriggers = new ArrayList<>();
        for (Fence fence : all.values()) {
            // Only an exact distance of zero counts as inside.
            boolean inside = loaded.containsKey(fence.getId())
                    && fence.distanceTo(fix.getLatitude(), fix.getLongitude()) == 0;
            for (Trigger trigger : fence.getTriggers()) {
                if (!inside) {
                    // Clearing means that a later re-entry starts the latency wait from zero.
                    entries.clear(trigger.getId());
                    continue;
                }
                Optional<Long> entered = entries.getEntryTime(trigger.getId());
                // The first fix inside stamps the entry time, so with a latency of 0 the trigger
                // can fire on that same fix.
                if (entered.isEmpty()) {
                    entries.setEntryTime(trigger.getId(), now);
                    entered = new Present<>(now);
                }
                Optional<Long> lastSent = sentStore.lastSent(trigger.getId());
                // Example: entered at 1,000,000 ms with a latency of 30 s, a fix at 1,020,000 ms
                // is skipped and one at 1,030,000 ms or later passes. With a cooldown of 600 s and
                // a last send at t, the trigger fires again only from t + 600,000 ms on. The entry
                // is not cleared after firing, so a device that stays inside fires again after
                // each cooldown.
                if (now < entered.get() + trigger.getLatency() * 1000L
                        || (!lastSent.isEmpty() && now < lastSent.get() + cooldownMillis)) {
                    continue;
                }
                if (Trigger.GEOTRIGGER.equals(trigger.getType())) {
                    geotriggers.add(new Geotrigger(trigger.getId(), fence.getId(), trigger.getMessage(), trigger.getData()));
                } else {
                    notifications.add(new FilterableNotification(trigger.getId(), fence.getId(), trigger.getMessage(), trigger.getData()));
                }
            }
        }

        // Empty lists are not passed on, so the handler is called only when something fired.
        if (!notifications.isEmpty()) {
            notificationHandler.a(notifications, notifications);
        }
        if (!geotriggers.isEmpty()) {
            notificationHandler.b(geotriggers, geotriggers);
        }
    }
}
