/*
 * Sends AnalyticsEvents as Google Analytics hits through a tracker built from the given tracking
 * ID. The tracker is created at construction and rebuilt on each activity resume from that
 * activity's application context. Every other lifecycle callback does nothing. trackEvent maps
 * screen tags to screen views and purchases to item hits. Each other description becomes an event
 * hit whose action, category and label come from the event's parameters.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

class GoogleAnalyticsTracker(context: Context, private val trackingId: String) : AnalyticsListener {

    /**
     * Replaced on each onActivityResumed, so hits go through the tracker created at the most
     * recent resume.
     */
    private var tracker = GoogleAnalytics.getInstance(context.applicationContext).newTracker(trackingId)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        tracker = GoogleAnalytics.getInstance(activity.applicationContext).newTracker(trackingId)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun trackEvent(event: AnalyticsEvent) {
        // Conditions are checked in order, so 'Article Entered' is always dropped and a screen tag
        // wins over any description that follows.
        when {
            "Article Entered" == event.mEventDescription -> return
            event.mScreenTag !== null -> {
                // The screen name stays set on the tracker, so it also applies to later hits until
                // another branch changes it or the tracker is rebuilt on resume.
                tracker.setScreenName(event.mScreenTag)
                tracker.send(HitBuilders.AppViewBuilder().build())
            }
            "Item purchased" == event.mEventDescription -> {
                val productId = event.mParameters["issue"]
                var price = event.mParameters["price"]
                val priceD = if (price !== null) price.toDouble() else 0.0
                val currency = event.mParameters["currency"]
                // Each purchase is reported as a single item, with the issue parameter as its
                // name.
                tracker.send(HitBuilders.ItemBuilder().setName(productId).setPrice(priceD)
                            .setCurrencyCode(currency).setQuantity(1).build())
            }
            "Article Viewed" == event.mEventDescription -> {
                // Reading-screen events set the screen name to 'Reading' before sending, so that
                // name is attached to this hit and to later ones.
                tracker.setScreenName("Reading")
                tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"])
                            .setCategory(event.mEventDescription).setLabel(event.mParameters["article"])
                            .build())
            }
            "Video Played" == event.mEventDescription -> {
                tracker.setScreenName("Reading")
                tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"])
                            .setCategory(event.mEventDescription).setLabel(event.mParameters["video id"])
                            .build())
            }
            "Video Start" == event.mEventDescription -> {
                tracker.setScreenName("Reading")
                tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"])
                            .setCategory(event.mEventDescription).setLabel(event.mParameters["video id"])
                            .build())
            }
            "Video Complete" == event.mEventDescription -> {
                tracker.setScreenName("Reading")
                tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"])
                            .setCategory(event.mEventDescription).setLabel(event.mParameters["video id"])
                            .build())
            }
            "Vertical Bookmarked" == event.mEventDescription -> {
                tracker.setScreenName("Reading")
                tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"])
                            .setCategory(event.mEventDescription).setLabel(event.mParameters["article"])
                            .build())
            }
            "Link Area" == event.mEventDescription -> {
                tracker.setScreenName("Reading")
                tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"])
                            .setCategory(event.mEventDescription).setLabel(event.mParameters["link"])
                            .build())
            }
            "Issue Opened" == event.mEventDescription -> {
                // Unlike the branches above, this leaves the screen name as it was and sets no
                // label.
                tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"])
                            .setCategory(event.mEventDescription).build())
            }
            else -> {
                // Unmatched descriptions keep their own text as category, with issue as the action
                // and article as the label.
                tracker.send(HitBuilders.EventBuilder().setAction(event.mParameters["issue"])
                            .setCategory(event.mEventDescription).setLabel(event.mParameters["article"])
                            .build())
            }
        }
    }
}
