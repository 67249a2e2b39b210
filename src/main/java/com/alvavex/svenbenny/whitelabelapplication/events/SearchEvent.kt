package com.alvavex.svenbenny.whitelabelapplication.events

/**
 * The library's search was opened (true) or closed (false); the lists switch their empty text and
 * hide or show their headers.
 */
class SearchEvent(val searchIsOpen: Boolean)
