/*
 * Downloads an RSS document from a URL and pulls item entries out of it with an XmlPullParser.
 * parse walks the events once. An item start tag opens a new RssFeedItem, later child tags fill
 * its title, link, description and image URL, and the item end tag appends it to the list. Reading
 * stops at the channel end tag or at the end of the document.
 */
package com.alvavex.svenbenny.whitelabelapplication.rssfeed

import android.util.Xml
import java.io.IOException
import java.io.InputStream
import java.net.URL
import org.xmlpull.v1.XmlPullParser

class RssParser {

    companion object RssParserCompanion {

        private const val TAG_ITEM = "item"
        private const val TAG_TITLE = "title"
        private const val TAG_LINK = "link"
        private const val TAG_CHANNEL = "channel"
        /**
         * With namespace processing off, this prefixed name is matched literally.
         */
        private const val TAG_MEDIA_CONTENT = "media:content"
        private const val TAG_ENCLOSURE = "enclosure"
        private const val TAG_IMAGE = "image"
        private const val TAG_PUB_DATE = "pubDate"
        private const val TAG_DESCRIPTION = "description"

        @JvmStatic
        fun parse(rssFeed: String): List<RssFeedItem> {
            var rssItems: MutableList<RssFeedItem> = ArrayList()

            var currentItem: RssFeedItem? = null
            var done = false

            val parser = Xml.newPullParser()
            var stream: InputStream? = null
            try {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                stream = URL(rssFeed).openConnection().getInputStream()
                // A null encoding lets the parser detect it from the stream.
                parser.setInput(stream, null)

                var eventType = parser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                    when (eventType) {
                        XmlPullParser.START_DOCUMENT -> {
                        }

                        XmlPullParser.START_TAG -> {
                            val tagName = parser.name
                            if (tagName != null) {
                                if (tagName.equals(TAG_ITEM, ignoreCase = true)) {
                                    currentItem = RssFeedItem()
                                } else if (currentItem != null) {
                                    if (tagName.equals(TAG_LINK, ignoreCase = true)) {
                                        // nextText reads the element's text and leaves the parser
                                        // on its end tag. The loop's next() then moves past it, so
                                        // the END_TAG branch never sees that tag.
                                        currentItem.link = parser.nextText()
                                    } else if (tagName.equals(TAG_DESCRIPTION, ignoreCase = true)) {
                                        // Trims leading and trailing characters up to and
                                        // including space, which covers whitespace and control
                                        // characters.
                                        currentItem.description = parser.nextText().trim { it <= ' ' }
                                    } else if (tagName.equals(TAG_ENCLOSURE, ignoreCase = true)
                                            || tagName.equals(TAG_IMAGE, ignoreCase = true)
                                            || tagName.equals(TAG_MEDIA_CONTENT, ignoreCase = true)) {
                                        // The image URL comes from the url attribute. If an item
                                        // has several such tags, the last one wins, and a tag
                                        // without url sets the field to null.
                                        currentItem.imageUrl = parser.getAttributeValue(null, "url")
                                    } else if (tagName.equals(TAG_TITLE, ignoreCase = true)) {
                                        currentItem.title = parser.nextText().trim { it <= ' ' }
                                    }
                                }
                            }
                        }

                        XmlPullParser.END_TAG -> {
                            val name = parser.name
                            // Only the item end tag adds to the list.
                            if (name!!.equals(TAG_ITEM, ignoreCase = true) && currentItem != null) {
                                rssItems.add(currentItem)
                            } else if (name.equals(TAG_CHANNEL, ignoreCase = true)) {
                                // Ending at the channel end tag ignores anything after it.
                                done = true
                            }
                        }
                    }

                    // call next to get the next item.
                    eventType = parser.next()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The stream is closed whether parsing succeeded or failed.
                try {
                    if (stream != null) {
                        stream.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return rssItems
        }
    }
}
