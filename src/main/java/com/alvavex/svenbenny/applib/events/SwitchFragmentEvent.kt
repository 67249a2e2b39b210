package com.alvavex.svenbenny.applib.events

/**
 * Asks the activity to show the screen whose title is fragment.
 */
class SwitchFragmentEvent(var fragment: String)
