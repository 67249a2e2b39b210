/*
 * Describes one issue of a publication: identifiers, ordering, text, content URLs and image sizes.
 * The public fields are vals with default values, and no code here assigns them, so real values
 * can only arrive through reflection-based deserialization. equals compares every field with
 * null-safe checks, and hashCode mixes the same fields, which keeps the two consistent.
 */
package com.alvavex.fulfillmentkit.model

import java.util.ArrayList
import java.util.HashMap

/**
 * Represent a single issue of a publication
 */
class Issue {
    private var product_identifiers: HashMap<String, String>? = null
    private var preview_images: ArrayList<String>? = null

    val id: Long = 0
    val position: Int = 0
    val mib_id: Int = 0
    val content_id: Int = 0
    val title: String? = null
    val description: String? = null
    val released_at: String? = null
    val content_url: String? = null
    val content_type: String? = null
    val additional_file_url: String? = null
    val image_width: String? = null
    val image_height: String? = null


    /**
     * Returns the stored list itself as a read-only List view, not a copy, or null if no preview
     * images were supplied.
     */
    val previewImages: List<String>?
        get() = preview_images

    /**
     * Requires product_identifiers to have been filled in: if the map is null, the !! throws,
     * while a missing key just returns null.
     */
    fun getProductIdentifier(key: String): String? {
        return product_identifiers!![key]
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val issue = o as Issue?

        if (id != issue!!.id) return false
        if (position != issue.position) return false
        if (mib_id != issue.mib_id) return false
        if (content_id != issue.content_id) return false
        // Each of these checks treats two nulls as equal and a single null as a mismatch.
        if (if (title != null) title != issue.title else issue.title != null) return false
        if (if (description != null) description != issue.description else issue.description != null)
            return false
        if (if (released_at != null) released_at != issue.released_at else issue.released_at != null)
            return false
        if (if (content_url != null) content_url != issue.content_url else issue.content_url != null)
            return false
        if (if (content_type != null) content_type != issue.content_type else issue.content_type != null)
            return false
        // Lists compare element by element in order, so the same images in a different order make
        // two issues unequal.
        if (if (preview_images != null) preview_images != issue.preview_images else issue.preview_images != null)
            return false
        if (if (additional_file_url != null) additional_file_url != issue.additional_file_url else issue.additional_file_url != null)
            return false
        if (if (product_identifiers != null)
            product_identifiers != issue.product_identifiers
        else
            issue.product_identifiers != null
        )
            return false
        if (if (image_width != null) image_width != issue.image_width else issue.image_width != null)
            return false
        return if (image_height != null) image_height == issue.image_height else issue.image_height == null
    }

    /**
     * Starts from id and folds in each field with a factor of 31, counting nulls as 0; for
     * example, id 5 and position 2 give 31 * 5 + 2 = 157 before the next field is added.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + position
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (released_at?.hashCode() ?: 0)
        result = 31 * result + (content_url?.hashCode() ?: 0)
        result = 31 * result + (content_type?.hashCode() ?: 0)
        result = 31 * result + mib_id
        result = 31 * result + content_id
        result = 31 * result + if (preview_images != null) preview_images!!.hashCode() else 0
        result = 31 * result + if (additional_file_url != null) additional_file_url!!.hashCode() else 0
        result = 31 * result + if (product_identifiers != null)
            product_identifiers!!.hashCode()
        else
            0
        result = 31 * result + if (image_width != null) image_width!!.hashCode() else 0
        result = 31 * result + if (image_height != null) image_height!!.hashCode() else 0
        return result
    }
}
