package com.alvavex.svenbenny.applib.events

/**
 * Asks the activity to show or hide its menu items; visibility is a View visibility constant.
 */
class ToggleMenuItemVisibilityEvent(var visibility: Int)
