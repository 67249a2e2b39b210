/*
 * Holds a banner's image and link strings. Gson reads and writes a Banner through
 * BannerTypeAdapter2 rather than by reflection. Two banners are equal when both fields match, and
 * null matches only null.
 */
package com.alvavex.fulfillmentkit.model

import com.google.gson.annotations.JsonAdapter
import com.alvavex.fulfillmentkit.util.BannerTypeAdapter2

/**
 * Represents a banner image and the corresponding link URL
 */
@JsonAdapter(BannerTypeAdapter2::class)
class Banner {
    var image: String? = null
    var link: String? = null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val banner = o as Banner?

        if (image != null) {
            if (image != banner!!.image) {
                return false
            }
        } else if (banner!!.image != null) {
            return false
        }

        if (link != null) {
            if (link != banner.link) {
                return false
            }
        } else if (banner.link != null) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = image?.hashCode() ?: 0
        // Null fields count as 0, so a banner with both fields null hashes to 0, which agrees with
        // equals treating two nulls as equal.
        result = 31 * result + if (link != null) link!!.hashCode() else 0
        return result
    }
}
