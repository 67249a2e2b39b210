/*
 * Forwards AnalyticsEvents to the Facebook App Events logger, turning each known event description
 * into a named event with a parameter Bundle. The constructor activates the app with the given key
 * and creates a logger. Each resumed activity repeats both, so later events go through a logger
 * bound to the most recently resumed activity. The other lifecycle callbacks do nothing.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

class FacebookTracker(activity: Activity, private var appApiKey: String) : AnalyticsListener {
    /**
     * Replaced on every onActivityResumed, and trackEvent always uses the latest one.
     */
    private var logger: AppEventsLogger

    init {
        AppEventsLogger.activateApp(activity.application, appApiKey)
        logger = AppEventsLogger.newLogger(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        AppEventsLogger.activateApp(activity.application, appApiKey)
        logger = AppEventsLogger.newLogger(activity)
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
        // Branches are tested top to bottom, so their order decides the outcome. 'Article Entered'
        // is dropped even when it carries a screen tag. Any other event with a screen tag is
        // logged as that tag alone, before its description is looked at.
        if ("Article Entered" == event.mEventDescription) {
        } else if (event.mScreenTag !== null) {
            logger.logEvent(event.mScreenTag)
        } else if ("Item purchased" == event.mEventDescription) {
            // Event names here use underscores, so 'Item purchased' becomes 'Item_purchased'. A
            // missing map entry just puts a null string into the Bundle.
            val event_name = "Item purchased".replace(" ", "_")
            val issue = event.mParameters["issue"]
            val price = event.mParameters["price"]
            val currency = event.mParameters["currency"]
            val parameters = Bundle()
            parameters.putString("fb_content_id", issue)
            parameters.putString("fb_description", price)
            parameters.putString("fb_currency", currency)
            parameters.putString("fb_content_type", "1")
            logger.logEvent(event_name, parameters)
        } else if ("Article Viewed" == event.mEventDescription) {
            // 'Article Viewed' is logged as 'Article_Viewed'. The action comes from issue, the
            // category is the original spaced description and the label comes from article.
            val category = "Article Viewed".replace(" ", "_")
            val parameters = Bundle()
            parameters.putString("action", event.mParameters["issue"])
            parameters.putString("category", event.mEventDescription)
            parameters.putString("label", event.mParameters["article"])
            logger.logEvent(category, parameters)
        } else if ("Video Played" == event.mEventDescription) {
            val category = "Video Played".replace(" ", "_")
            val parameters = Bundle()
            parameters.putString("action", event.mParameters["issue"])
            parameters.putString("category", event.mEventDescription)
            parameters.putString("label", event.mParameters["video id"])
            // The name already has no spaces, so the second replace leaves 'Video_Played'
            // unchanged.
            logger.logEvent(category.replace(" ", "_"), parameters)
        } else if ("Video Start" == event.mEventDescription) {
            val category = "Video Start".replace(" ", "_")
            val parameters = Bundle()
            parameters.putString("action", event.mParameters["issue"])
            parameters.putString("category", event.mEventDescription)
            parameters.putString("label", event.mParameters["video id"])
            logger.logEvent(category.replace(" ", "_"), parameters)
        } else if ("Video Complete" == event.mEventDescription) {
            val category = "Video Complete".replace(" ", "_")
            val parameters = Bundle()
            parameters.putString("action", event.mParameters["issue"])
            parameters.putString("category", event.mEventDescription)
            parameters.putString("label", event.mParameters["video id"])
            logger.logEvent(category.replace(" ", "_"), parameters)
        } else if ("Vertical Bookmarked" == event.mEventDescription) {
            val category = "Vertical Bookmarked".replace(" ", "_")
            val parameters = Bundle()
            parameters.putString("action", event.mParameters["issue"])
            parameters.putString("category", event.mEventDescription)
            parameters.putString("label", event.mParameters["article"])
            logger.logEvent(category, parameters)
        } else if ("Link Area" == event.mEventDescription) {
            // Uses the same action and category layout as the branches above, with the label taken
            // from the link parameter.
            val category = "Link Area".replace(" ", "_")
            val parameters = Bundle()
            parameters.putString("action", event.mParameters["issue"])
            parameters.putString("category", event.mEventDescription)
            parameters.putString("label", event.mParameters["link"])
            logger.logEvent(category, parameters)
        } else if ("Issue Opened" == event.mEventDescription) {
            // No label is set for an opened issue, so only the issue and the description go into
            // the Bundle.
            val category = "Issue Opened".replace(" ", "_")
            val parameters = Bundle()
            parameters.putString("action", event.mParameters["issue"])
            parameters.putString("category", event.mEventDescription)
            logger.logEvent(category, parameters)
        } else {
            val parameters = Bundle()
            parameters.putString("action", event.mParameters["issue"])
            parameters.putString("category", event.mEventDescription)
            parameters.putString("label", event.mParameters["article"])
            logger.logEvent("Others", parameters)
        }
    }
}
