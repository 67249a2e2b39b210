/*
 * Holds two mutable strings, a fragment and a content path, as one event.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class OpenHtmlContentEvent(
    var fragment: String,
    var contentPath: String
)
