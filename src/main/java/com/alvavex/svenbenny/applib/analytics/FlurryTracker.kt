/*
 * Forwards lifecycle changes and AnalyticsEvents to the Flurry agent. The constructor initialises
 * Flurry and opens a session, each activity start opens one and each activity stop ends one.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.flurry.android.FlurryAgent
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

class FlurryTracker(context: Context, private val key: String) : AnalyticsListener {

    init {
        FlurryAgent.init(context, key)
        FlurryAgent.onStartSession(context, key)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        FlurryAgent.onStartSession(activity, key)
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        FlurryAgent.onEndSession(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun trackEvent(event: AnalyticsEvent) {
        // 'Article Entered' starts a timed event named 'Article Viewed' with the entered event's
        // parameters. A later 'Article Viewed' carrying a duration key ends that event, since its
        // description is the same name. Without a duration key, 'Article Viewed' falls through to
        // the screen-tag or plain log branches.
        if ("Article Entered" == event.mEventDescription) {
            FlurryAgent.logEvent("Article Viewed", event.mParameters, true)
        } else if ("Article Viewed" == event.mEventDescription && event.mParameters.containsKey("duration")) {
            FlurryAgent.endTimedEvent(event.mEventDescription)
        } else if (event.mScreenTag !== null) {
            FlurryAgent.logEvent(event.mScreenTag)
        } else {
            FlurryAgent.logEvent(event.mEventDescription, event.mParameters)
        }
    }
}
