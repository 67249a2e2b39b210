/*
 * Application class that installs multidex, exposes itself through the static instance, and
 * registers AnalyticsManager for activity lifecycle callbacks. Localytics auto-integration runs
 * only when the brand flag resource is true.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import com.adi.communication.R
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager

class WhiteLabelApplication: MultiDexApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned in onCreate, so instance can be read only after the application is created;
        // reading this lateinit property before that throws.
        instance = this
        registerActivityLifecycleCallbacks(AnalyticsManager.getInstance())
        if (resources.getBoolean(R.bool.brand_localytics_key_enabled)) {
            Localytics.autoIntegrate(this)
        }
    }

    companion object {
        @JvmStatic
        lateinit var instance: WhiteLabelApplication
            private set
    }
}
