package com.alvavex.svenbenny.applib.events

/**
 * Asks the activity to open the bundled demo issue, posted when the open issue's folder is gone.
 */
class LoadDemoMIBEvent
