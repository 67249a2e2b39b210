package com.alvavex.svenbenny.applib

/** The main screen's name for the drawer toggle that fades the action bar. */
typealias ColorDrawerToggle = NavigationDrawerToggle
