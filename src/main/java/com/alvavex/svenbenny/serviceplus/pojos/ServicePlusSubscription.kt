/*
 * A subscription's fields, all initialised to defaults and read-only from outside. Raw snake_case
 * fields are reached through the accessors below.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import java.util.ArrayList
import java.util.HashMap

@Deprecated(message = "Use {@link com.alvavex.fulfillmentkit.model.Subscription} instead.")
class ServicePlusSubscription {
    val id: Long = 0
    val title: String? = null
    val description: String? = null
    val position: Int = 0
    val available: Boolean = false
    val image_width: String? = null
    val image_height: String? = null

    /**
     * Hands out the same list object as the private field, typed as a read-only List.
     */
    val secondaryImages: List<String>?
        get() = secondary_images

    private val display_in_issues_grid: Boolean = false
    private val secondary_images: ArrayList<String>? = null
    private val product_identifiers: HashMap<String, String>? = null

    fun displayInIssuesGrid(): Boolean = display_in_issues_grid

    /**
     * Returns null for a missing key, but throws when product_identifiers is absent.
     */
    fun getProductIdentifier(key: String): String? = product_identifiers!!.get(key)
}
