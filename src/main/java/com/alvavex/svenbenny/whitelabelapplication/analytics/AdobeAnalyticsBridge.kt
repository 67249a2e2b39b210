package com.alvavex.svenbenny.whitelabelapplication.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adobe.mobile.Analytics
import com.adobe.mobile.Config
import com.alvavex.svenbenny.applib.analytics.AnalyticsListener
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import java.util.Hashtable

/**
 * Bridge that forwards the app's analytics events to the Adobe Mobile SDK.
 */
internal class AdobeAnalyticsBridge(context: Context) : AnalyticsListener {


    init {
        Config.a(context)
        Config.a(false)
    }


    /**
     * Forwards an analytics event to the Adobe SDK. "Article Viewed" events are skipped, a screen tag
     * is tracked on its own, "Article Entered" is tracked under the "article" parameter and any other
     * event under its event description, together with the event parameters.
     */
    override fun trackEvent(event: AnalyticsEvent) {
        if ("Article Viewed" == event.mEventDescription) {
            return
        }
        // Hashtable rejects null keys and values, so a null entry in the event parameters throws
        // here.
        val parametersHashtable = Hashtable<String, Any>()
        for ((key, value) in event.mParameters) {
            parametersHashtable[key] = value
        }
        // A screen tag wins over the description, and it is tracked without the event parameters.
        if (event.mScreenTag != null) {
            Analytics.a(event.mScreenTag, null)
        } else if ("Article Entered" == event.mEventDescription) {
            // The value of the "article" parameter becomes the tracked name instead of the event
            // description.
            Analytics.a(event.mParameters["article"], parametersHashtable)
        } else {
            Analytics.a(event.mEventDescription, parametersHashtable as Map<String, Any>)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {
        Config.a()
    }

    override fun onActivityResumed(activity: Activity) {
        Config.a(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

}
