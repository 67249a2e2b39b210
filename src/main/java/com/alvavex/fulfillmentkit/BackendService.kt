/*
 * Declares the backend's HTTP API as a Retrofit interface, where each method maps to one request
 * and Retrofit generates the implementation. Reads return parsed models, while writes return only
 * a status wrapper because their response body is not parsed. Most endpoints appear twice: once as
 * an RxJava Observable for asynchronous use, and once as a Call the caller runs with execute() or
 * enqueue(). Only the catalogue and config GETs carry the shared cache header; account, purchase
 * and device requests carry none.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.CheckAccess
import com.alvavex.fulfillmentkit.model.Folders
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import rx.Observable

/**
 * As a request header, this lets an OkHttp cache, if one is configured, reuse a response for 300 s
 * (5 minutes) and accept one up to 86400 s (24 hours) past expiry; s-maxage gives shared caches
 * the same 300 s.
 */
private const val CACHE_CONTROL_CACHE = "Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"

/**
 * Most endpoints are declared twice: an Observable variant and a Call variant for synchronous execution.
 * The two must share the same path, method and cache header. Map bodies keep their exact type
 * (Retrofit refuses wildcards).
 */
@JvmSuppressWildcards
internal interface BackendService {

    // GETs

    @GET("config")
    @Headers(CACHE_CONTROL_CACHE)
    fun getApplicationConfig(): Observable<ApplicationConfig>

    /**
     * The session token is a query parameter, so it is part of the URL and each token gets its own
     * cache entry.
     */
    @GET("library")
    @Headers(CACHE_CONTROL_CACHE)
    fun getLibrary(@Query("session_token") sessionToken: String): Observable<Library>

    @GET("folders")
    @Headers(CACHE_CONTROL_CACHE)
    fun getFolders(): Observable<Folders>

    @GET("categories")
    @Headers(CACHE_CONTROL_CACHE)
    fun categories(): Observable<Categories>

    /**
     * With encoded = true, ids is inserted without percent-encoding, so a list such as 12,34
     * reaches the path exactly as written; the caller must pass text that is already safe for a
     * URL path.
     */
    @GET("issues/{ids}")
    @Headers(CACHE_CONTROL_CACHE)
    fun getIssues(@Path("ids", encoded = true) ids: String): Observable<Collection<Issue>>

    @GET("subscription_products/{ids}")
    @Headers(CACHE_CONTROL_CACHE)
    fun getSubscriptions(@Path("ids", encoded = true) ids: String): Observable<Collection<Subscription>>

    @GET("config/check_access")
    @Headers(CACHE_CONTROL_CACHE)
    fun getAccessRevoked(): Observable<CheckAccess>

    /**
     * This request sends no cache header. Retrofit drops a null query value, so a null
     * initial_launch leaves that parameter out, and Response<Void> exposes the status code without
     * parsing a body.
     */
    @GET("my_account")
    fun myAccount(@Query("initial_launch") initial_launch: Int?, @Query("session_token") sessionToken: String): Observable<Response<Void>>

    // POSTs

    @POST("purchases/delete")
    fun cancelGoogleSubscription(@Body id: Map<String, Any>): Observable<Response<Void>>

    /**
     * The converter configured on the Retrofit instance serializes the map as the request body.
     */
    @POST("purchases")
    fun verifyGooglePurchase(@Body receipt: Map<String, Any>): Observable<Response<Void>>

    /**
     * The SKU is spliced into the path unescaped, so it must not contain characters that need
     * encoding.
     */
    @POST("markets/amazon/purchase/issue/{sku}")
    fun verifyAmazonIssuePurchase(@Path("sku", encoded = true) Sku: String,
                                  @Body receipt: Map<String, Any>): Observable<Response<Void>>

    @POST("markets/amazon/purchase/subscription/{sku}")
    fun verifyAmazonSubscriptionPurchase(@Path("sku", encoded = true) Sku: String,
                                         @Body receipt: Map<String, Any>): Observable<Response<Void>>

    @POST("markets/amazon/update_purchases/updates")
    fun updateAmazonPurchases(@Body updates: Map<String, Any>): Observable<Response<Void>>

    @POST("issues/{issue_id}/mibs/{mib_id}/download_complete")
    fun notifyDownloadComplete(@Path("issue_id") issueID: Long,
                               @Path("mib_id") mibID: Long,
                               @Query("session_token") sessionToken: String): Observable<Response<Void>>

    // PUTs

    @PUT("device")
    fun updateRegistrationId(@Body id: Map<String, Any>): Observable<Response<Void>>

    // Synchronous APIs

    @GET("config")
    @Headers(CACHE_CONTROL_CACHE)
    fun getApplicationConfigCall(): Call<ApplicationConfig>

    /**
     * Unlike in getLibrary, the token may be null here, and a null token omits the session_token
     * parameter.
     */
    @GET("library")
    @Headers(CACHE_CONTROL_CACHE)
    fun getLibraryCall(@Query("session_token") sessionToken: String?): Call<Library>

    @GET("folders")
    @Headers(CACHE_CONTROL_CACHE)
    fun getFoldersCall(): Call<Folders>

    @GET("issues/{ids}")
    @Headers(CACHE_CONTROL_CACHE)
    fun getIssuesCall(@Path("ids", encoded = true) ids: String): Call<Collection<Issue>>

    @GET("subscription_products/{ids}")
    @Headers(CACHE_CONTROL_CACHE)
    fun getSubscriptionsCall(@Path("ids", encoded = true) ids: String): Call<Collection<Subscription>>

    @GET("config/check_access")
    @Headers(CACHE_CONTROL_CACHE)
    fun getAccessRevokedCall(): Call<CheckAccess>

    /**
     * The return type is Call<Void> rather than a Response wrapper because execute() already
     * yields a Response that carries the status.
     */
    @GET("my_account")
    fun myAccountCall(@Query("initial_launch") initialLaunch: Int?, @Query("session_token") sessionToken: String): Call<Void>


    @PUT("device")
    fun updateRegistrationIdCall(@Body id: Map<String, Any>): Call<Void>

    @POST("issues/{issue_id}/mibs/{mib_id}/download_complete")
    fun notifyDownloadCompleteCall(@Path("issue_id") issueID: Long,
                                   @Path("mib_id") mibID: Long,
                                   @Query("session_token") sessionToken: String?): Call<Void>

    @POST("purchases/delete")
    fun cancelGoogleSubscriptionCall(@Body id: Map<String, Any>): Call<Void>

    @POST("markets/amazon/update_purchases/updates")
    fun updateAmazonPurchasesCall(@Body updates: Map<String, Any>): Call<Void>

    @POST("markets/amazon/purchase/issue/{sku}")
    fun verifyAmazonIssuePurchaseCall(@Path("sku", encoded = true) sku: String,
                                      @Body receipt: Map<String, Any>): Call<Void>

    @POST("markets/amazon/purchase/subscription/{sku}")
    fun verifyAmazonSubscriptionPurchaseCall(@Path("sku", encoded = true) sku: String,
                                             @Body receipt: Map<String, Any>): Call<Void>

    /**
     * Unlike in verifyGooglePurchase, the map's values may be null; how nulls are written depends
     * on the converter.
     */
    @POST("purchases")
    fun verifyGooglePurchaseCall(@Body receipt: Map<String, Any?>): Call<Void>

    companion object
}
