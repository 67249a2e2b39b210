package com.alvavex.svenbenny.applib.scheduling

import android.content.Context
import android.net.ConnectivityManager

/**
 * Network state for registrations and downloads.
 */
object ConnectivityHelper {

    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected
    }
}
