package com.alvavex.fulfillmentkit.util

import android.util.Log

import java.io.IOException

import okhttp3.Cache

internal object CacheUtils {

    @JvmStatic
    fun join(strings: Iterable<*>): String {
        // make sure there is at least one 'next' element
        if (!strings.iterator().hasNext()) {
            return ""
        }

        // Every element gets a trailing comma, and the last one is deleted below.
        val builder = strings.fold(StringBuilder()) { acc, s -> acc.append(s).append(',') }

        // cut off the trailing separator stored on the 'last' char
        return builder.deleteCharAt(builder.length - 1).toString()
    }

    @JvmStatic
    fun removeMatchingUrls(cache: Cache, regularExpression: String) {
        try {
            val itr = cache.urls()
            while (itr.hasNext()) {
                val cacheUrl = itr.next()
                if (cacheUrl.matches(Regex(regularExpression))) {
                    itr.remove()
                }
            }
        } catch (e: IOException) {
            Log.e("", "Unable to remove data from cache", e)
        }
    }

}
