/*
 * Drives PlotBackgroundService through its intent actions against a local fence server fed from a
 * TSV list of fences, and checks the notifications and location alarms that result. Each test
 * initialises and starts the service, then answers its network location request with a fix at one
 * of three points and waits until the service stops itself. Each later run is a new service
 * instance started with one action. Replies to list requests come back as broadcasts.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calravik.standin.FenceServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlotBackgroundServiceTest {
    /**
     * Each point is a latitude and longitude pair: feed reads index 0 as latitude and index 1 as
     * longitude.
     */
    private static final double[] KIOSK = {52.3788, 4.9001};
    private static final double[] UTRECHT = {52.0907, 5.1214};
    private static final double[] CANAL = {52.3700, 4.8900}; // near the fences, in none
    /**
     * Shared by all tests. Tests that stop it start it again in finally blocks, so later tests
     * still find it on FenceServer.PORT.
     */
    private static HttpServer fenceServer;

    private Application app;
    private LocationManager locationManager;
    private NotificationManager notificationManager;

    @BeforeClass
    public static void startFenceServer() throws Exception {
        fenceServer = FenceServer.start(FenceServer.PORT, Paths.get("stubs/geofencing/fences.tsv"));
    }

    @AfterClass
    public static void stopFenceServer() {
        fenceServer.stop(0);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void insideFenceNotifiesOnceWithinTheCooldown() {
        initAndStartAt(KIOSK);
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        assertEquals("The new issue is at the kiosk in the station hall.",
                shadowOf(notificationManager).getAllNotifications().get(0).extras.getString("android.text"));
        // the calculator: near a fence, too few locations to know the speed -> the minimum, 30 s
        assertEquals(30_000, nextLocationAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime());

        // Clearing the notifications makes the next count show only new ones. A second fix at the
        // same fence within the cooldown of 3600 set by initAndStartAt then posts nothing.
        notificationManager.cancelAll(); // dismissed
        runAt(intent("plot.internal.location_request"), KIOSK);
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void farFromEveryFenceNotifiesNothingAndWaitsLongest() {
        initAndStartAt(UTRECHT);
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
        // the calculator: no fence loaded near -> the maximum, 600 s
        assertEquals(600_000, nextLocationAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime());
    }

    @Test
    public void fenceServerDownKeepsTheLoadedFences() throws Exception {
        initAndStartAt(CANAL);
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
        // With the server down the next run cannot refresh its fences, yet a fix at KIOSK still
        // notifies, so the fences loaded at the CANAL start were kept.
        fenceServer.stop(0);
        try {
            runAt(intent("plot.internal.location_request"), KIOSK);
        } finally {
            startFenceServer();
        }
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void aFenceTheServerNoLongerListsDoesNotNotify() throws Exception {
        initAndStartAt(CANAL);
        fenceServer.stop(0);
        // An empty temp file serves a list with no fences on the same port. The fence loaded at
        // the CANAL start is then dropped, so a fix at KIOSK posts nothing.
        HttpServer empty = FenceServer.start(FenceServer.PORT, Files.createTempFile("fences", ".tsv"));
        try {
            runAt(intent("plot.internal.location_request"), KIOSK);
        } finally {
            empty.stop(0);
            startFenceServer();
        }
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void sentNotificationsAreListedAndCleared() {
        initAndStartAt(KIOSK);
        List<SentNotification> sent = listSent();
        assertEquals(1, sent.size());
        assertEquals("station-kiosk-issue", sent.get(0).getNotification().getId());

        // Clear runs on a fresh instance, and listSent on yet another reports none, so the record
        // of sent notifications outlives any single service instance.
        Robolectric.buildService(PlotBackgroundService.class, intent("plot.internal.clear_sent_notifications"))
                .create().startCommand(0, 1);
        assertEquals(0, listSent().size());
    }

    @Test
    public void stopServiceStopsItAndCancelsTheLocationAlarm() {
        initAndStartAt(KIOSK);
        PlotBackgroundService service = Robolectric.buildService(PlotBackgroundService.class,
                intent("plot.internal.stop_service")).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        // neither the next location request nor the watchdog is left
        assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    /**
     * Sends init to one instance, then start to that same instance with start id 2, and answers
     * its location request at the given point.
     */
    private void initAndStartAt(double[] at) {
        Intent init = intent("plot.internal.init_service")
                .putExtra("enable_on_first_run", true)
                .putExtra("public_token", "test-token")
                .putExtra("cooldown_period", 3600);
        PlotBackgroundService service = Robolectric.buildService(PlotBackgroundService.class, init)
                .create().startCommand(0, 1).get();
        service.onStartCommand(intent("plot.internal.start_service"), 0, 2);
        feed(service, at);
    }

    private void runAt(Intent intent, double[] at) {
        feed(Robolectric.buildService(PlotBackgroundService.class, intent).create().startCommand(0, 1).get(), at);
    }

    /** Answers the service's location request with a fix, then waits until the service stopped itself. */
    private void feed(PlotBackgroundService service, double[] at) {
        // The fix is simulated only after the service has asked for network updates, since a fix
        // simulated earlier would reach no registered listener.
        await(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(at[0]);
        fix.setLongitude(at[1]);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    private List<SentNotification> listSent() {
        // Counting earlier replies first means the wait ends only on the reply to this request,
        // and the newest reply is the one read.
        int before = answers("list_sent_notifications_response").size();
        Robolectric.buildService(PlotBackgroundService.class, intent("plot.internal.list_sent_notifications"))
                .create().startCommand(0, 1);
        await(() -> answers("list_sent_notifications_response").size() > before);
        List<Intent> answers = answers("list_sent_notifications_response");
        // getParcelableArrayListExtra gives null if the reply lacks a "value" extra, and callers
        // calling size() would then throw.
        return answers.get(answers.size() - 1).getParcelableArrayListExtra("value");
    }

    private List<Intent> answers(String name) {
        List<Intent> answers = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".plot.internal." + name).equals(sent.getAction())) {
                answers.add(sent);
            }
        }
        return answers;
    }

    private ShadowAlarmManager.ScheduledAlarm nextLocationAlarm() {
        // Matches by the saved action of the alarm's PendingIntent, so any other scheduled alarm
        // is skipped.
        String action = app.getPackageName() + ".plot.internal.location_request";
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        throw new AssertionError("no location request scheduled");
    }

    private Intent intent(String name) {
        // Builds an explicit intent for PlotBackgroundService. For example,
        // intent("plot.internal.stop_service") gets the action "<package
        // name>.plot.internal.stop_service".
        return new Intent(app.getPackageName() + "." + name, null, app, PlotBackgroundService.class);
    }

    /**
     * Polls the condition, idling the main looper between tries so posted work runs and sleeping
     * 20 ms so other threads can progress. It fails with "timed out" once 10 s have passed.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
