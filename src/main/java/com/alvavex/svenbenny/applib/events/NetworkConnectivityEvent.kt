package com.alvavex.svenbenny.applib.events

/**
 * startBroadcastReceiver asks the activity to watch connectivity; hasConnection reports a change.
 */
class NetworkConnectivityEvent {
    var startBroadcastReceiver: Boolean = false
    var hasConnection: Boolean = false
}
