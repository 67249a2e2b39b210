/*
 * Ties Localytics sessions to the foreground activity and forwards AnalyticsEvents to it.
 * Construction integrates the SDK with the application context. It registers for push only when
 * push is enabled and a sender ID is given. Each resume opens a session and uploads, and each
 * pause closes the session and uploads again.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.localytics.android.Localytics
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

class LocalyticsTracker(context: Context, key: String, senderId: String?, enablePush: Boolean) : AnalyticsListener {

    init {
        Localytics.integrate(context.applicationContext)
        if (enablePush && senderId !== null) {
            Localytics.registerPush()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        Localytics.openSession()
        Localytics.upload()
        // In-app messages are shown only in FragmentActivity instances, and onActivityPaused
        // dismisses and clears them under the same check.
        if (activity is FragmentActivity) {
            Localytics.setInAppMessageDisplayActivity(activity)
        }
        Localytics.handleTestMode(activity.intent)
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is FragmentActivity) {
            Localytics.dismissCurrentInAppMessage()
            Localytics.clearInAppMessageDisplayActivity()
        }
        Localytics.closeSession()
        Localytics.upload()
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun trackEvent(event: AnalyticsEvent) {
        // 'Article Entered' is dropped. A screen tag is tagged as a screen, and anything else is
        // tagged as an event with its parameters.
        if ("Article Entered" == event.mEventDescription) {
        } else if (event.mScreenTag !== null) {
            Localytics.tagScreen(event.mScreenTag)
        } else {
            Localytics.tagEvent(event.mEventDescription, event.mParameters)
        }
    }
}
