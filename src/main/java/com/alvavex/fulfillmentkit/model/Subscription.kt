package com.alvavex.fulfillmentkit.model

import java.util.ArrayList
import java.util.HashMap

/**
 * A subscription product of a publication, as "subscription_products/{ids}" serves it. Converted
 * by JSON name into serviceplus.pojos.ServicePlusSubscription.
 */
class Subscription {
    val id: Long = 0
    val position: Int = 0
    val title: String? = null
    val description: String? = null
    val available: Boolean = false
    val display_in_issues_grid: Boolean = false
    val image_width: String? = null
    val image_height: String? = null
    val secondary_images: ArrayList<String>? = null
    val product_identifiers: HashMap<String, String>? = null
}
