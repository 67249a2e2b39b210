package com.alvavex.fulfillmentkit.model

/**
 * A named group of issues. Compared by value.
 */
data class Category(val id: Long = 0, val name: String? = null, val issue_ids: List<Long>? = null)
