/*
 * Forwards activity lifecycle and analytics events to the object returned by e.a, which the
 * constructor first configures with the report suite IDs and tracking server. Resume and pause
 * pass each activity on. trackEvent copies the event's parameters and picks one call by screen tag
 * or description.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adobe.a.b.e
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import java.util.Hashtable

/**
 * @param context ein Context, um die Measurement-Session holen zu können
 */
class EventTracker(context: Context, reportSuiteIDs: String, trackingServer: String, private var lifecycleTracking: Boolean) : AnalyticsListener {

	init {
		val an = e.a(context)
		an.c(reportSuiteIDs)
		an.e_3 = trackingServer
		an.b(false)
	}

	override fun onActivityResumed(activity: Activity) {
		val an = e.a(activity)
		an.a(lifecycleTracking)
		an.a(10000)
		an.b(activity)
	}

	override fun onActivityPaused(activity: Activity) {
		val an = e.a(activity)
		an.b()
	}

	override fun trackEvent(event: AnalyticsEvent) {
		// "Article Viewed" events are dropped before anything is obtained or sent.
		if ("Article Viewed" == event.mEventDescription) return
		val an = e.a()

		// The parameters are copied into a Hashtable<String, Any> for the calls below.
		val ht = Hashtable<String, Any>()
		val params = event.mParameters    // kommt als Map<String, String> rein
    	for ((key, value) in params)
            ht.put(key, value)

		// A screen tag takes precedence, and then no parameters are passed.
		if (event.mScreenTag != null) {
				an.a(event.mScreenTag, null)
		} else {
			if ("Link Area" == event.mEventDescription) {
				// get returns null for a missing "link" or "link type" key.
				an.a(event.mParameters.get("link"), "o", event.mParameters.get("link type"), ht, null)
			} else if ("Article Entered" == event.mEventDescription) {
				an.a(event.mParameters.get("article"), ht)
			} else {
				an.a(event.mEventDescription, ht)
			}
		}
	}

	/**
	 * Only resume and pause act; the remaining lifecycle callbacks do nothing.
	 */
	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
	}

	override fun onActivityStarted(activity: Activity) {
	}

	override fun onActivityStopped(activity: Activity) {
	}

	override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
	}

	override fun onActivityDestroyed(activity: Activity) {
	}
}
