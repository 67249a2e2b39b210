/*
 * The HTTP request and JSON parsing of fetch run on one private network thread. Its outcome comes
 * back through the task queue, where the repository, settings and status are updated and the
 * listener is told. The status strings are written on those threads and read through c() from any
 * thread, hence volatile.
 */
package com.calravik.retail.android.internal.scheduling;

import android.content.Context;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.model.push.PushMessage;
import com.calravik.retail.android.internal.service.PlotSettings;
import com.calravik.retail.android.internal.service.RegionRepository;
import com.calravik.retail.android.internal.service.model.Fence;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the fences near a location from the fence server (GET {server}fences?lat=..&lng=..) and
 * keeps them in the RegionRepository; lists the notifications and geotriggers they carry; reports
 * the status of location and loading.
 * <p>
 * a() and b() list the loaded notifications and geotriggers, b(FetchListener) removes all loaded
 * fences, c() is the status, d() drops the loaded notifications, e() forgets the device id the
 * server gave, a(PushMessage) says whether a push message asks for a location soon.
 */
public final class LocationFetcher implements LocationStatus {
    private final Context context;
    private final String serverUrl;
    private final RegionRepository regions;
    private final PlotSettings settings;
    private final TaskQueue taskQueue;
    /**
     * A single thread, so fetches run one at a time in the order they were asked for.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private volatile String locationStatus = "No location requested yet";
    private volatile String fetchStatus = "No fences loaded yet";

    public LocationFetcher(Context context, String serverUrl, RegionRepository regions, PlotSettings settings,
                           TaskQueue taskQueue) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.regions = regions;
        this.settings = settings;
        this.taskQueue = taskQueue;
    }

    /** Loads the fences near fix; the listener runs on the task queue, with false if loading failed. */
    public final void fetch(final LocationFix fix, final FetchListener listener) {
        // Read on the caller's thread, so the request uses the values at the time of the call even
        // if settings change before it runs.
        final Optional<String> deviceId = settings.getDeviceId();
        final Optional<String> token = settings.c();
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Coordinates use Double's text form, for example 52.5 and 13.4 give
                    // fences?lat=52.5&lng=13.4; device and token are URL-encoded (a space becomes
                    // +) and left out when empty.
                    JSONObject answer = get("fences?lat=" + fix.getLatitude() + "&lng=" + fix.getLongitude()
                            + (deviceId.isEmpty() ? "" : "&device=" + URLEncoder.encode(deviceId.get(), "UTF-8"))
                            + (token.isEmpty() ? "" : "&token=" + URLEncoder.encode(token.get(), "UTF-8")));
                    // A missing device or fences key throws JSONException, taking the failure
                    // path.
                    final String device = answer.getString("device");
                    final List<Fence> fences = parse(answer.getJSONArray("fences"));
                    // Repository and settings changes happen on the task queue, not the network
                    // thread.
                    taskQueue.submit(new Task() {
                        @Override
                        public final void run() {
                            // A device id already stored is kept, but the fences are saved under
                            // the device from this answer.
                            if (settings.getDeviceId().isEmpty()) {
                                settings.setDeviceId(device);
                            }
                            regions.save(device, fences);
                            settings.g(false);
                            // For example, "3 fences loaded near 52.5,13.4".
                            fetchStatus = fences.size() + " fences loaded near " + fix.getLatitude() + "," + fix.getLongitude();
                            listener.onFinished(true);
                        }
                    });
                } catch (IOException | JSONException e) {
                    Logger.logError(context, "Plot/LocationFetcher", "Loading fences failed", e);
                    taskQueue.submit(new Task() {
                        @Override
                        public final void run() {
                            // The previously loaded fences are left as they were; only their count
                            // is reported.
                            fetchStatus = "Loading fences failed; " + regions.getFences().size() + " fences kept";
                            listener.onFinished(false);
                        }
                    });
                }
            }
        });
    }

    /** Without a location the server has nothing to answer: keeps the loaded fences. */
    public final void fetchWithoutLocation(FetchListener listener) {
        // Unlike fetch, this calls the listener at once on the caller's thread.
        listener.onFinished(false);
    }

    @Override
    public final void setStatus(int status) {
        // Any value other than LOCATION_FOUND reads as "No location".
        locationStatus = status == LOCATION_FOUND ? "Location found" : "No location";
    }

    /**
     * Builds a new list each call, one entry per notification-type trigger of each fence, in
     * repository order; the constant comes first in the comparison, so a null type is skipped.
     */
    public final ArrayList<FilterableNotification> a() {
        ArrayList<FilterableNotification> notifications = new ArrayList<>();
        for (Fence fence : regions.getFences()) {
            for (Trigger trigger : fence.getTriggers()) {
                if (Trigger.NOTIFICATION.equals(trigger.getType())) {
                    notifications.add(new FilterableNotification(trigger.getId(), fence.getId(), trigger.getMessage(), trigger.getData()));
                }
            }
        }
        return notifications;
    }

    /**
     * Same walk as a(), keeping only geotrigger-type triggers.
     */
    public final ArrayList<Geotrigger> b() {
        ArrayList<Geotrigger> geotriggers = new ArrayList<>();
        for (Fence fence : regions.getFences()) {
            for (Trigger trigger : fence.getTriggers()) {
                if (Trigger.GEOTRIGGER.equals(trigger.getType())) {
                    geotriggers.add(new Geotrigger(trigger.getId(), fence.getId(), trigger.getMessage(), trigger.getData()));
                }
            }
        }
        return geotriggers;
    }

    /** Removes all loaded fences; the listener hears whether there were any. */
    public final void b(FetchListener listener) {
        // Called synchronously with the result of regions.clear().
        listener.onFinished(regions.clear());
    }

    /**
     * For example, "Location found; 3 fences loaded near 52.5,13.4", with a third part while
     * settings report changed properties.
     */
    public final String c() {
        return locationStatus + "; " + fetchStatus
                + (settings.propertiesChanged() ? "; segmentation properties changed since the last load" : "");
    }

    public final void d() {
        regions.dropTriggers(Trigger.NOTIFICATION);
    }

    public final void e() {
        // Only the id and status are reset; loaded fences stay in the repository.
        settings.setDeviceId(null);
        fetchStatus = "No fences loaded yet";
    }

    public final boolean a(PushMessage message) {
        // An exact, case-sensitive match; a null type gives false.
        return "refresh".equals(message.getType());
    }

    private JSONObject get(String query) throws IOException, JSONException {
        // The query is appended to serverUrl as is, so the server address must end where a path
        // can follow, such as with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + query).openConnection();
        // Connecting and reading may each take up to 15 seconds before an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any code other than 200, including other 2xx codes, becomes an IOException and so a
            // failed fetch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + serverUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1, then decodes the whole body as
            // UTF-8.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // Runs on success and on every thrown exception.
            connection.disconnect();
        }
    }

    private static List<Fence> parse(JSONArray array) throws JSONException {
        List<Fence> fences = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject fence = array.getJSONObject(i);
            // id, type, message and triggers are required; a missing data becomes "" and a missing
            // latency 0. One malformed fence fails the whole parse, so nothing is saved.
            JSONArray triggerArray = fence.getJSONArray("triggers");
            List<Trigger> triggers = new ArrayList<>();
            for (int j = 0; j < triggerArray.length(); j++) {
                JSONObject trigger = triggerArray.getJSONObject(j);
                triggers.add(new Trigger(trigger.getString("id"), trigger.getString("type"),
                        trigger.getString("message"), trigger.optString("data"), trigger.optInt("latency")));
            }
            fences.add(new Fence(fence.getString("id"), fence.getDouble("latitude"), fence.getDouble("longitude"),
                    fence.getDouble("radius"), triggers));
        }
        return fences;
    }

    /**
     * Hears whether loading succeeded. onFinished and a are one call under two names: a listener
     * overrides one of them.
     */
    public interface FetchListener {

        /**
         * Each default calls the other, so a listener overriding neither would recurse until
         * StackOverflowError.
         */
        default void onFinished(boolean success) {
            a(success);
        }

        default void a(boolean success) {
            onFinished(success);
        }
    }
}
