package com.alvavex.svenbenny.applib.cache

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

/**
 * The app config kept for the running app; a config refresh drops it.
 */
object AppConfigCache {
    @JvmStatic
    var config: AppConfig? = null
}
