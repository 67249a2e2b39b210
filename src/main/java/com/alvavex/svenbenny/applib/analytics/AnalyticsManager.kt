/*
 * Fans out two streams to a shared list of analytics trackers: activity lifecycle callbacks, once
 * the manager is registered as an Application's callbacks, and AnalyticsEvents posted on the
 * default greenrobot EventBus. Callers get the single instance from getInstance and add
 * AnalyticsListener implementations to trackers. Every callback and event then reaches each
 * tracker in list order.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import de.greenrobot.event.EventBus

class AnalyticsManager private constructor() : Application.ActivityLifecycleCallbacks {
    @JvmField
    val trackers: MutableList<AnalyticsListener> = ArrayList()

    /**
     * Runs once, inside the first getInstance call, so AnalyticsEvents posted before that call
     * reach no tracker.
     */
    init {
        // Posted AnalyticsEvents arrive in onEventBackgroundThread
        EventBus.getDefault().register(this)
    }

    fun clone(): Any {
        throw CloneNotSupportedException("Class is singleton")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        for (i in 0 until this.trackers.size) {
            this.trackers[i].onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        for (i in 0 until this.trackers.size) {
            this.trackers[i].onActivityStarted(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        for (i in 0 until this.trackers.size) {
            this.trackers[i].onActivityResumed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        for (i in 0 until this.trackers.size) {
            this.trackers[i].onActivityPaused(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        for (i in 0 until this.trackers.size) {
            this.trackers[i].onActivityStopped(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        for (i in 0 until this.trackers.size) {
            this.trackers[i].onActivitySaveInstanceState(activity, outState)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        for (i in 0 until this.trackers.size) {
            this.trackers[i].onActivityDestroyed(activity)
        }
    }

    /**
     * EventBus calls this off the main thread: on a background thread when the event is posted
     * from the main thread, or on the posting thread otherwise. Every tracker's trackEvent runs
     * there, one after another.
     */
    fun onEventBackgroundThread(event: AnalyticsEvent) {
        for (i in 0 until this.trackers.size) {
            this.trackers[i].trackEvent(event)
        }
    }

    companion object {
        @Volatile
        private var instance: AnalyticsManager? = null

        /**
         * Creates the instance lazily under the class lock, and the private constructor makes this
         * the only way to get one.
         */
        @Synchronized fun getInstance(): AnalyticsManager? {
            if (instance === null) {
                synchronized(AnalyticsManager::class.java) {
                    if (instance === null) {
                        instance = AnalyticsManager()
                    }
                }
            }
            return instance
        }
    }
}
