package com.alvavex.fulfillmentkit.model

/**
 * The answer of "categories". Compared by value, so an unchanged list can be told apart from a new one.
 */
data class Categories(val categories: List<Category>? = null)
