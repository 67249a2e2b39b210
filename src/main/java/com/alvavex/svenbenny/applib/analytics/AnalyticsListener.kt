package com.alvavex.svenbenny.applib.analytics

import android.app.Application
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

/**
 * A tracker that AnalyticsManager hands every activity lifecycle callback and every AnalyticsEvent.
 */
interface AnalyticsListener : Application.ActivityLifecycleCallbacks {
    fun trackEvent(event: AnalyticsEvent)
}
