/*
 * Turns the app's AnalyticsEvent objects into Firebase Analytics calls for one Activity. The
 * analytics instance is taken in init and replaced on every onActivityResumed, while
 * setCurrentScreen always uses the Activity given to the constructor. trackEvent drops Article
 * Entered events and sets the current screen for events that carry a screen tag. Otherwise it
 * picks a branch by the event description, builds a Bundle from the event parameters and passes
 * it, with an event name, to the instance's a method. Every other lifecycle callback is empty.
 */
package com.alvavex.svenbenny.whitelabelapplication.analytics

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.alvavex.svenbenny.applib.analytics.AnalyticsListener
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

class FirebaseEventTracker(private val activity: Activity) : AnalyticsListener {
    /**
     * This is reassigned on resume, so later trackEvent calls use the instance obtained for the
     * most recently resumed activity.
     */
    private var firebaseAnalytics: FirebaseAnalytics

    init {

        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // The resumed activity shadows the constructor property only for this lookup.
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    }

    override fun trackEvent(event: AnalyticsEvent) {
        // Article Entered events are dropped before any other check, even when they carry a screen
        // tag.
        if ("Article Entered" == event.mEventDescription) {
            return
        }
        // A screen tag takes precedence: such events only set the current screen and never reach
        // the description branches.
        if (event.mScreenTag != null) {
            firebaseAnalytics.setCurrentScreen(activity, event.mScreenTag, null/* class override */)
        } else {
            if ("Item purchased" == event.mEventDescription) {
                // Spaces become underscores, so the name here is Item_purchased. Every named
                // branch below derives its name the same way; for example, Issue Download Started
                // becomes Issue_Download_Started.
                val eventName = "Item purchased".replace(" ", "_")
                // if item purchased then handle in different way
                val item = event.mParameters["issue"]
                val price = event.mParameters["price"]
                val currency = event.mParameters["currency"]
                // Item name, price and currency come from the issue, price and currency
                // parameters, and quantity is always the string 1.
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, item)
                params.putString(FirebaseAnalytics.Param.PRICE, price)
                params.putString(FirebaseAnalytics.Param.CURRENCY, currency)
                params.putString(FirebaseAnalytics.Param.QUANTITY, "1")
                firebaseAnalytics.a(eventName, params)

            } else if ("Article Viewed" == event.mEventDescription) {
                val eventName = "Article Viewed".replace(" ", "_")
                // Reading events (article views, the three video events, bookmarks and link areas)
                // also mark the current screen as Reading before the bundle is sent.
                firebaseAnalytics.setCurrentScreen(activity, "Reading", null/* class override */)
                val others = Bundle()
                // action holds the issue and category holds the event description itself. label
                // varies by branch: article, video id or link.
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                others.putString("label", event.mParameters["article"])
                firebaseAnalytics.a(eventName, others)

            } else if ("Video Played" == event.mEventDescription) {
                val eventName = "Video Played".replace(" ", "_")
                firebaseAnalytics.setCurrentScreen(activity, "Reading", null/* class override */)
                val others = Bundle()
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                others.putString("label", event.mParameters["video id"])
                firebaseAnalytics.a(eventName.replace(" ", "_"), others)

            } else if ("Video Start" == event.mEventDescription) {
                val eventName = "Video Start".replace(" ", "_")
                firebaseAnalytics.setCurrentScreen(activity, "Reading", null/* class override */)
                val others = Bundle()
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                // Video Start, Video Played and Video Complete build identical bundles, and only
                // the event name differs.
                others.putString("label", event.mParameters["video id"])
                firebaseAnalytics.a(eventName.replace(" ", "_"), others)
            } else if ("Video Complete" == event.mEventDescription) {
                val eventName = "Video Complete".replace(" ", "_")
                firebaseAnalytics.setCurrentScreen(activity, "Reading", null/* class override */)
                val others = Bundle()
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                others.putString("label", event.mParameters["video id"])
                firebaseAnalytics.a(eventName.replace(" ", "_"), others)
            } else if ("Vertical Bookmarked" == event.mEventDescription) {
                val eventName = "Vertical Bookmarked".replace(" ", "_")
                firebaseAnalytics.setCurrentScreen(activity, "Reading", null/* class override */)
                val others = Bundle()
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                others.putString("label", event.mParameters["article"])
                firebaseAnalytics.a(eventName, others)
            } else if ("Link Area" == event.mEventDescription) {
                val eventName = "Link Area".replace(" ", "_")
                firebaseAnalytics.setCurrentScreen(activity, "Reading", null/* class override */)
                val others = Bundle()
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                others.putString("label", event.mParameters["link"])
                firebaseAnalytics.a(eventName, others)
            } else if ("Issue Download Started" == event.mEventDescription) {
                val eventName = "Issue Download Started".replace(" ", "_")
                // The issue download and open events carry only action and category, with no label
                // and no screen change.
                val others = Bundle()
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                firebaseAnalytics.a(eventName, others)
            } else if ("Issue Downloaded" == event.mEventDescription) {
                val eventName = "Issue Downloaded".replace(" ", "_")
                val others = Bundle()
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                firebaseAnalytics.a(eventName, others)
            } else if ("Issue Download Failed" == event.mEventDescription) {
                val eventName = "Issue Download Failed".replace(" ", "_")
                val others = Bundle()
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                firebaseAnalytics.a(eventName, others)
            } else if ("Issue Opened" == event.mEventDescription) {
                val eventName = "Issue Opened".replace(" ", "_")
                val others = Bundle()
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                firebaseAnalytics.a(eventName, others)
            } else {
                // Any unmatched description goes out under the fixed name Others, with the
                // original description kept in category so it can still be distinguished.
                val others = Bundle()
                others.putString("action", event.mParameters["issue"])
                others.putString("category", event.mEventDescription)
                others.putString("label", event.mParameters["article"])
                firebaseAnalytics.a("Others", others)
            }
        }

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
