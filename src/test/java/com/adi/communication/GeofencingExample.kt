package com.adi.communication

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.calravik.retail.android.PlotBackgroundService
import com.calravik.standin.FenceServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths

/**
 * An example of the geofencing library's host (README): it starts the fence server stand-in, sends
 * PlotBackgroundService the host's two intents (init_service with its extras, then start_service), hands the
 * service one location inside a fence of stubs/geofencing/fences.tsv and prints the notification it posts.
 * Left out of the test run, like StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class GeofencingExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = FenceServer.start(FenceServer.PORT, Paths.get("stubs/geofencing/fences.tsv"))
        // The device: location allowed to the app, its network provider on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

        val intent = { name: String -> Intent("${app.packageName}.plot.internal.$name", null, app, PlotBackgroundService::class.java) }
        val init = intent("init_service").putExtra("enable_on_first_run", true)
                .putExtra("public_token", "example-public-token").putExtra("cooldown_period", 3600)
        val service = Robolectric.buildService(PlotBackgroundService::class.java, init).create().startCommand(0, 1).get()
        service.onStartCommand(intent("start_service"), 0, 2)

        // The service asks for a location; the device answers with one at the station kiosk's fence.
        runUntil { shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isNotEmpty() }
        shadowOf(locations).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.3788
            longitude = 4.9001
            accuracy = 20f
            time = System.currentTimeMillis()
        })
        runUntil { shadowOf(service).isStoppedBySelf }
        for (posted in shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications) {
            println("Notification: ${posted.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        server.stop(0)
    }

    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
