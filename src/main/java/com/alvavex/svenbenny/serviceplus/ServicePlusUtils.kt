package com.alvavex.svenbenny.serviceplus

import com.google.gson.Gson

/**
 * Util class for some common functions.
 *
 */
@Deprecated("Use {@link com.alvavex.fulfillmentkit.util.FulfillmentKitUtil} instead.")
object ServicePlusUtils {
    /**
     * Convert an object holding json data to given type.
     */
    @JvmStatic
    fun <T> convert(classOfT: Class<T>, o: Any,
                    gson: Gson): T {

        // Round-trips through JSON, so any object Gson can serialize (e.g. a parsed map) is
        // rebuilt as classOfT; keys without a matching field are dropped.
        var jsonType = gson.toJson(o)

        return gson.fromJson(jsonType, classOfT)
    }

    @JvmStatic
    fun formatImageUrl(imageUrl: String, contentType: Long, isThumbnail: Boolean): String {
        // E.g. "img/<id>/<width>x<height>" with contentType 3 becomes "img/3/600x".
        return imageUrl.replace("<id>", contentType.toString())
                .replace("<width>", "600")
                .replace("<height>", "")
    }
}
