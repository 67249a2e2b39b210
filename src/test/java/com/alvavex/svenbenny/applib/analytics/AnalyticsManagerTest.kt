/*
 * Checks that Robolectric starts WhiteLabelApplication with its singleton and resources, and that
 * AnalyticsManager passes both AnalyticsEvents posted on EventBus and activity lifecycle callbacks
 * to the trackers in its list. RecordingTracker writes each lifecycle callback as a word into a
 * synchronized list and releases a one-count latch on the first event it tracks. The test adds it
 * to the shared manager and removes it in finally, so the tracker never outlives the test even
 * when an assertion fails.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.os.Bundle
import com.adi.communication.R
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelApplication
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {

    private class RecordingTracker : AnalyticsListener {
        /**
         * Synchronized, and the event is awaited on a latch, so calls made on another thread are
         * still seen by the test.
         */
        val calls: MutableList<String> = Collections.synchronizedList(ArrayList())
        val tracked = CountDownLatch(1)
        var event: AnalyticsEvent? = null

        override fun trackEvent(event: AnalyticsEvent) {
            this.event = event
            tracked.countDown()
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { calls.add("created") }
        override fun onActivityStarted(activity: Activity) { calls.add("started") }
        override fun onActivityResumed(activity: Activity) { calls.add("resumed") }
        override fun onActivityPaused(activity: Activity) { calls.add("paused") }
        override fun onActivityStopped(activity: Activity) { calls.add("stopped") }
        /**
         * Saving state is deliberately not recorded, so the expected list below has no entry for
         * it.
         */
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
        override fun onActivityDestroyed(activity: Activity) { calls.add("destroyed") }
    }

    @Test
    fun applicationStartsWithItsManifestAndResources() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is WhiteLabelApplication)
        assertSame(app, WhiteLabelApplication.instance)
        assertEquals("Magazine", app.getString(R.string.brand_app_name))
    }

    @Test
    fun postedEventsAndActivityCallbacksReachRegisteredTrackers() {
        // Makes sure the Application exists before the manager is fetched; getInstance!! throws if
        // it returns null.
        RuntimeEnvironment.getApplication()
        val tracker = RecordingTracker()
        val manager = AnalyticsManager.getInstance()!!
        manager.trackers.add(tracker)
        try {
            val event = AnalyticsEvent()
            event.mEventDescription = "Issue Opened"
            event.mParameters["issue"] = "sample"
            EventBus.getDefault().post(event)
            // Waits at most 5 seconds; false means the tracker never got the event.
            assertTrue(tracker.tracked.await(5, TimeUnit.SECONDS))
            assertSame(event, tracker.event)

            // The Application registered the manager for every activity's lifecycle.
            Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
            // An exact, ordered match, so a missing, duplicated or reordered callback fails the
            // test.
            assertEquals(listOf("created", "started", "resumed", "paused", "stopped", "destroyed"), tracker.calls)
        } finally {
            manager.trackers.remove(tracker)
        }
    }
}
