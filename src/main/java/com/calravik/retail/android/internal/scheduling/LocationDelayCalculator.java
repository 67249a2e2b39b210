package com.calravik.retail.android.internal.scheduling;

import android.location.Location;

import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.MotionTracker;
import com.calravik.retail.android.internal.service.PlotSettings;
import com.calravik.retail.android.internal.service.RegionEntries;
import com.calravik.retail.android.internal.service.RegionRepository;
import com.calravik.retail.android.internal.service.TransportDetector;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Calendar;
import java.util.Set;

/**
 * Computes a delay for time until the next location request based on the following rules.
 *  <ul>
 *      <li>If in transport or not enough locations are known, default to min. delay.</li>
 *      <li>If moving slower than the max. speed with sufficient accuracy, estimate delay dependent
 *      on distance to nearest location (factor of 1.5 as safety factor).</li>
 *      <li>Wait at least until the configured expiry period and the estimated region entries have passed.</li>
 *      <li>Check every 10 minutes at slowest.</li>
 *  </ul>
 */
public final class LocationDelayCalculator implements DelayProvider {
    private final MotionTracker motion;
    private final RegionRepository regions;
    private final RegionEntries entryTimes;
    private final Clock clock;
    private final TransportDetector transport;
    private final PlotSettings settings;
    private final int minDelaySeconds;
    private final int maxDelaySeconds;
    private final double maxAccuracy;
    private final double speedFactor;
    private final double maxSpeed;

    public LocationDelayCalculator(MotionTracker motion,
                            RegionRepository regions,
                            TransportDetector transport,
                            PlotSettings settings,
                            RegionEntries entryTimes,
                            Clock clock) {
        this.motion = motion;
        this.regions = regions;
        this.transport = transport;
        this.settings = settings;
        this.entryTimes = entryTimes;
        this.clock = clock;

        minDelaySeconds = 30;
        maxDelaySeconds = 600;
        // Locations less accurate than 2000 m get no distance-based estimate. The speed limit
        // below is 50000 m / 3600 s ≈ 13.89 m/s.
        maxAccuracy = 2000;
        speedFactor = 1.5;

        // 50 kmh
        maxSpeed = 13.88888888888889;
    }

    @Override
    public final double computeDelay(Optional<Location> location) {
        // Starts at the maximum. It stays there when there is no location or nearest distance,
        // when the device is stalled, or when the device is out of transport but too fast or too
        // inaccurate.
        double delay = maxDelaySeconds;

        String hints = "";

        if (!location.isEmpty()) {
            hints += "Got location; ";

            Optional<Double> distanceM = regions.getNearestDistance(location.get());
            if (!distanceM.isEmpty()) {
                hints += "Got nearest location distance (" + distanceM.get().toString() + "); ";

                if (motion.isStalled()) {
                    hints += "Stalled!";
                } else if (motion.hasEnoughLocations()) {
                    // Speed is floored at 0.5 m/s so a standing device never divides by zero
                    // below. At 0.5 m/s, 900 m gives 900 / 0.5 / 1.5 = 1200 s, later capped to
                    // 600.
                    double speedMS = Math.max(motion.getSpeed(), 0.5);
                    hints += "Speed " + speedMS + "; ";
                    if (transport.isInTransport()) {
                        delay = minDelaySeconds;
                    } else if (speedMS < maxSpeed && location.get().getAccuracy() <= maxAccuracy) {
                        // Example: 900 m at 2 m/s gives 900 / 2 / 1.5 = 300 seconds. Dividing by
                        // the safety factor makes the check come sooner than the plain travel
                        // time.
                        delay = distanceM.get() / speedMS / speedFactor;
                    }
                } else {
                    hints += "Not enough locations!";
                    delay = minDelaySeconds;
                }
            }
        }

        // Applies only once now is at or past the expiry time. Example: expiry 20 s ago with 60
        // extra seconds gives 40 s. Integer division drops leftover milliseconds.
        double ppExpiryDelaySeconds = 0;
        int ppExpiryExtraSeconds = settings.getExpiryExtraSeconds().getOrElse(0);
        if (ppExpiryExtraSeconds > 0) {
            Optional<Long> expiryMillisOptional = settings.getExpiryTime();
            if (!expiryMillisOptional.isEmpty()) {
                Calendar now = clock.getCalendar();
                Calendar ppExpiry = clock.getCalendar();
                ppExpiry.setTimeInMillis(expiryMillisOptional.get());
                if (!now.before(ppExpiry)) {
                    ppExpiry.add(Calendar.SECOND, ppExpiryExtraSeconds);
                    long delayMillis = ppExpiry.getTimeInMillis() - now.getTimeInMillis();
                    ppExpiryDelaySeconds = delayMillis / 1000;
                }
            }
        }

        // Each of these steps can only raise the delay. The final clamp to 30..600 seconds
        // overrides all of them.
        delay = Math.max(ppExpiryDelaySeconds, delay);

        delay = Math.max(computeRegionDelay(), delay);

        delay = Math.max(minDelaySeconds, delay);
        delay = Math.min(maxDelaySeconds, delay);

        return delay;
    }

    /**
     * Compute region delay: for each region the latest estimated entry time of its triggers,
     * and of these the smallest one.
     */
    private double computeRegionDelay() {
        // For each region this takes the largest (seconds until entry + latency) over its triggers
        // with a known entry time. A region with no known entry gives 0, which pulls the minimum
        // to 0. Past entry times give negative values, which the max in computeDelay discards.
        Set<Region> allLocationRegions = regions.getRegions(true);

        if (allLocationRegions.isEmpty()) {
            // no regions -> don't set delay
            return 0;
        }

        // init with very high value
        double softestEstimatedEnterDelay = 157680000;

        for (Region region : allLocationRegions) {
            double earliestEstimatedEnter = 0;
            // determine the latest entry-time of the region's triggers
            for (Trigger trigger : region.getTriggers()) {
                Optional<Long> triggerInsideTime = entryTimes.getEntryTime(trigger.getId());
                if (!triggerInsideTime.isEmpty()) {
                    Calendar calendar = clock.getCalendar();
                    long insideMillis = triggerInsideTime.get();
                    long currentTimeMillis = calendar.getTimeInMillis();
                    earliestEstimatedEnter =
                            Math.max(
                                    earliestEstimatedEnter,
                                    // time until inside in seconds + the trigger's latency
                                    ((insideMillis - currentTimeMillis) / 1000.0) + (trigger.getLatency())
                            );
                }
            }
            softestEstimatedEnterDelay = Math.min(softestEstimatedEnterDelay, earliestEstimatedEnter);
        }
        return softestEstimatedEnterDelay;
    }

    @Override
    public final double getMinDelaySeconds() {
        return minDelaySeconds;
    }
}
