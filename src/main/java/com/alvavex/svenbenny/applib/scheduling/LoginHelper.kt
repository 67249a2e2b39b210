package com.alvavex.svenbenny.applib.scheduling

import android.app.Activity
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences

/**
 * The login page's run as other screens steer it: a started login stays open, an aborted one
 * closes at the page's next load (LoginPreferences' exit flag).
 */
object LoginHelper {

    fun startLogin(activity: Activity) {
        LoginPreferences(activity).setExitLogin(false)
    }

    fun abortLogin(activity: Activity) {
        LoginPreferences(activity).setExitLogin(true)
    }
}
