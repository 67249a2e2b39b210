package com.alvavex.svenbenny.serviceplus.pojos

import com.google.gson.annotations.JsonAdapter

/**
 * This is class holding image and url from banners json
 */
@JsonAdapter(BannerTypeAdapter::class)
@Deprecated("Use {@link com.alvavex.fulfillmentkit.model.Banner} instead.")
class Banner {
    /**
     * Setters are internal, so only code in this module, such as BannerTypeAdapter, can fill
     * these.
     */
    var image: String? = null
        internal set
    var link: String? = null
        internal set
}
