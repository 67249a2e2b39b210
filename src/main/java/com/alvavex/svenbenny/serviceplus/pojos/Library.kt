/*
 * Holds a loaded library's data and derives id lists, expiry dates and category lookups from its
 * nested product, expiry and featured-content records. Accessors over active_subscription_products
 * and categories use !!, so those fields must be set first. The others fall back to null, an empty
 * list or -1.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import java.util.ArrayList
import java.util.HashMap

@Deprecated(message = "")
class Library {
    private val isUpToDate: Boolean = false
    val available_subscription_products: MutableList<Long>? = null
    private val active_subscription_products: MutableList<SubscriptionProduct>? = null
    val available_issues: ArrayList<Long>? = null
    val entitlements: ArrayList<Long>? = null
    val banner_display_time: Int = 0
    val deleted_issue_ids: ArrayList<Long>? = null
    val unmapped_issue_ids: MutableList<Long>? = null
    val banners: MutableList<Banner>? = null
    val featuredContentType: String?
        get() = featured_content?.content_type

    /**
     * Missing featured content gives -1, so callers can tell it from a real id: content with id 42
     * gives 42, and none gives -1.
     */
    val featuredContentId: Long
        get() = featured_content
                ?.id
                ?: -1

    private val featured_content: FeaturedContent? = null
    private val expired_products: MutableList<ExpiredProduct>? = null
    private val categories: HashMap<String, List<Long>>? = null

    fun hasFeaturedContent(): Boolean {
        return featured_content != null
    }

    val activeSubscriptionProducts: List<Long>
        get() {
            val productIds = ArrayList<Long>()
            // Copies each active product's id in list order. It throws NullPointerException when
            // active_subscription_products is null.
            active_subscription_products!!.forEach { activeSubscriptionProduct: SubscriptionProduct ->
                productIds.add(activeSubscriptionProduct.id)
            }
            return productIds
        }

    /**
     * Collects each expired entry's issue_id. It returns null, not an empty list, when
     * expired_products is absent.
     */
    val expiredProducts: List<Long>?
        get() {
            if (expired_products != null) {
                val expiredProducts = ArrayList<Long>()
                for (expiredProduct in expired_products) {
                    expiredProducts.add(expiredProduct.issue_id)
                }
                return expiredProducts
            }

            return null
        }

    /**
     * The Int id is widened to Long for the match. With active products 3 and 5, id 7 gives null.
     */
    fun getSubscriptionExpiryDate(subscriptionId: Int): String? = active_subscription_products!!
            .find { it.id == subscriptionId.toLong() }?.expires_at

    fun getExpiredProductExpiryDate(id: Long): String? = expired_products
            ?.find { it.issue_id == id }?.expires_at

    /**
     * Builds a new list of the map's keys in HashMap order, which is unspecified. It is empty when
     * categories is null.
     */
    fun getCategories(): List<String> {
        val categories = ArrayList<String>()
        this.categories?.also {
            categories.addAll(it.keys)
        }

        return categories
    }

    /**
     * Unlike getCategories, this throws when categories is null. It returns null for an unknown
     * category name.
     */
    fun getIssuesInCategory(category: String): List<Long>? = categories!!
            .get(category)


    private class SubscriptionProduct {
        var id: Long = 0
        var expires_at: String? = null
    }

    private class ExpiredProduct {
        var issue_id: Long = 0
        var expires_at: String? = null
    }

    private class FeaturedContent {
        var content_type: String? = null
        var id: Long = 0
    }

}
