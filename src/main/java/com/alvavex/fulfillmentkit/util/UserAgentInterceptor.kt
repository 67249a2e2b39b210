/*
 * Rebuilds every outgoing request with the User-Agent header set to the given string, replacing
 * any existing value while keeping the method and body, then passes it down the chain.
 */
package com.alvavex.fulfillmentkit.util

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * An OkHttp interceptor which adds our User-Agent header to requests
 */
internal class UserAgentInterceptor(private val userAgent: String) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request.newBuilder()
                .header("User-Agent", userAgent)
                .method(request.method(), request.body())
                .build())
    }
}
