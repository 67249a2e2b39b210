/*
 * Holds one issue's data. Preview images and product identifiers are read through accessors over
 * private fields, while the entitlement and up-to-date flags can be changed by callers.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import java.util.ArrayList
import java.util.HashMap

@Deprecated(message = "Use {@link com.alvavex.fulfillmentkit.model.Issue} instead.")
class ServicePlusIssue {
    val id: Long = 0
    var isEntitled: Boolean = false
    val title: String? = null
    val description: String? = null
    val content_url: String? = null
    val content_type: String? = null
    val additional_file_url: String? = null
    val position: Int = 0
    val released_at: String? = null
    val mib_id: Int = 0
    val previewImages: List<String>?
        get() = preview_images

    private val preview_images: ArrayList<String>? = null
    private val product_identifiers: HashMap<String, String>? = null
    val content_id: Int = 0
    val image_height: String? = null
    val image_width: String? = null
    var isUpToDate: Boolean = false

    /**
     * Returns the identifier stored under key, or null when that key is absent. It throws if
     * product_identifiers itself is null.
     */
    fun getProductIdentifier(key: String): String?  = product_identifiers!!.get(key)
}
