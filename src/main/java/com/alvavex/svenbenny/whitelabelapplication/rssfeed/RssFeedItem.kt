/*
 * Mutable entry for one RSS item, whose nullable fields RssParser fills as tags appear.
 */
package com.alvavex.svenbenny.whitelabelapplication.rssfeed

class RssFeedItem {
    var title: String? = null
    var link: String? = null
    var description: String? = null
    var imageUrl: String? = null
}
