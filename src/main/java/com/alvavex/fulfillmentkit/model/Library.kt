/*
 * Holds one library snapshot: issue id lists, entitlements, deleted ids, banners, expired
 * products, active subscriptions, featured content and a map from category name to issue ids.
 * Every field is private or has a private setter, so callers only read. The nested product and
 * featured-content classes never leave the class; they are exposed only as id lists and per-id
 * expiry lookups. equals and hashCode cover every field, but categories take part only through
 * their key names.
 */
package com.alvavex.fulfillmentkit.model

import java.util.ArrayList

class Library {
    var available_issues: List<Long>? = null
        private set
    var entitlements: List<Long>? = null
        private set
    var unmapped_issue_ids: List<Long>? = null
        private set
    private var expired_products: List<ExpiredProduct>? = null
    private var categories: HashMap<String, List<Long>>? = null
    var deleted_issue_ids: ArrayList<Long>? = null
        private set

    private var featured_content: FeaturedContent? = null
    private var active_subscription_products: List<SubscriptionProduct>? = null
    var banners: List<Banner>? = null
        private set
    var available_subscription_products: List<Long>? = null
        private set
    /**
     * Stays 0 unless set inside the class.
     */
    var banner_display_time: Int = 0
        private set

    val featuredContentType: String?
        get() = featured_content?.content_type

    /**
     * Returns -1 when there is no featured content, so call hasFeaturedContent to tell that case
     * apart. For example, featured content with id 42 yields 42L.
     */
    val featuredContentId: Long
        get() = (featured_content?.id ?: -1).toLong()

    fun hasFeaturedContent(): Boolean {
        return featured_content != null
    }

    /**
     * Builds a new list with each active subscription's id, in list order.
     * active_subscription_products must be non-null, or the !! throws NullPointerException.
     */
    val activeSubscriptionProducts: List<Long>
        get() {
            val activeProducts = ArrayList<Long>()
            for (product in active_subscription_products!!) {
                activeProducts.add(product.id)
            }
            return activeProducts
        }

    /**
     * The Int id is widened to Long before comparing. Returns expires_at of the first match, and
     * null when nothing matches or the match has no date. Needs a non-null active subscription
     * list.
     */
    fun getSubscriptionExpiryDate(subscriptionId: Int): String? {
        for (product in active_subscription_products!!) {
            if (product.id == subscriptionId.toLong()) {
                return product.expires_at
            }
        }

        return null
    }

    /**
     * Null when there is no expired-product list, and an empty list when that list is present but
     * empty. Each id is the product's issue_id.
     */
    val expiredProducts: List<Long>?
        get() {
            if (expired_products == null) return null
            val expiredProductIds = ArrayList<Long>()
            for (product in expired_products!!) {
                expiredProductIds.add(product.issue_id)
            }
            return expiredProductIds
        }

    /**
     * Linear search by issue_id that returns the first match's expiry string. Returns null when
     * the list is absent or nothing matches.
     */
    fun getExpiredProductExpiryDate(productId: Long): String? {
        if (expired_products == null) return null

        for (product in expired_products!!) {
            if (product.issue_id == productId) {
                return product.expires_at
            }
        }

        return null
    }

    /**
     * Returns a fresh list, so callers may change it freely. Order follows HashMap iteration and
     * is not sorted, and the list is empty when there are no categories.
     */
    fun getCategories(): List<String> {
        val categoryNames = ArrayList<String>()
        if (categories != null) {
            categoryNames.addAll(categories!!.keys)
        }
        return categoryNames
    }

    /**
     * categories must be non-null, or the !! throws. An unknown category name returns null.
     */
    fun getIssuesInCategory(category: String): List<Long>? {
        return categories!![category]
    }

    /**
     * Value type whose equality covers issue_id and expires_at. Two null dates count as equal.
     */
    private class ExpiredProduct {
        var issue_id: Long = 0
        var expires_at: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as ExpiredProduct?

            if (issue_id != that!!.issue_id) return false
            return if (expires_at != null) expires_at == that.expires_at else that.expires_at == null

        }

        override fun hashCode(): Int {
            // Folds the upper 32 bits into the lower ones with xor, as Long.hashCode does. For
            // example, issue_id 5 gives 5, and the result is then 31 * 5 plus the date's hash, or
            // 0 for a null date.
            var result = (issue_id xor issue_id.ushr(32)).toInt()
            result = 31 * result + (expires_at?.hashCode() ?: 0)
            return result
        }
    }

    private class SubscriptionProduct {
        var id: Long = 0
        var expires_at: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as SubscriptionProduct?

            if (id != that!!.id) return false
            return if (expires_at != null) expires_at == that.expires_at else that.expires_at == null

        }

        override fun hashCode(): Int {
            var result = (id xor id.ushr(32)).toInt()
            result = 31 * result + (expires_at?.hashCode() ?: 0)
            return result
        }
    }

    private class FeaturedContent {
        var id: Long = 0
        var content_type: String? = null

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val that = o as FeaturedContent?

            return if (id != that!!.id) false else content_type == that.content_type

        }

        override fun hashCode(): Int {
            // Hashes content_type before id. This differs from the order equals uses, but both
            // read the same two fields, so they stay consistent.
            var result = content_type?.hashCode() ?: 0
            result = 31 * result + (id xor id.ushr(32)).toInt()
            return result
        }
    }

    /**
     * Checks banner_display_time first, then each nullable field, where null equals only null.
     * Lists compare element by element through the nested classes' equals.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val library = o as Library?

        if (banner_display_time != library!!.banner_display_time) return false
        if (if (available_issues != null) available_issues != library.available_issues else library.available_issues != null)
            return false
        if (if (entitlements != null) entitlements != library.entitlements else library.entitlements != null)
            return false
        if (if (unmapped_issue_ids != null) unmapped_issue_ids != library.unmapped_issue_ids else library.unmapped_issue_ids != null)
            return false
        if (if (expired_products != null) expired_products != library.expired_products else library.expired_products != null)
            return false
        if (if (featured_content != null) featured_content != library.featured_content else library.featured_content != null)
            return false
        if (if (available_subscription_products != null) available_subscription_products != library.available_subscription_products else library.available_subscription_products != null)
            return false
        if (if (active_subscription_products != null) active_subscription_products != library.active_subscription_products else library.active_subscription_products != null)
            return false
        if (if (deleted_issue_ids != null) deleted_issue_ids != library.deleted_issue_ids else library.deleted_issue_ids != null)
            return false
        if (if (banners != null) banners != library.banners else library.banners != null)
            return false
        // Only the category names are compared. The issue ids listed under each category do not
        // take part.
        return getCategories() == library.getCategories()

    }

    /**
     * Combines the same fields as equals with the usual multiply-by-31 chain. A null field adds 0,
     * and categories add only their key list, matching equals.
     */
    override fun hashCode(): Int {
        var result = if (available_issues != null) available_issues!!.hashCode() else 0
        result = 31 * result + if (entitlements != null) entitlements!!.hashCode() else 0
        result = 31 * result + if (unmapped_issue_ids != null) unmapped_issue_ids!!.hashCode() else 0
        result = 31 * result + if (expired_products != null) expired_products!!.hashCode() else 0
        result = 31 * result + if (featured_content != null) featured_content!!.hashCode() else 0
        result = 31 * result + if (available_subscription_products != null) available_subscription_products!!.hashCode() else 0
        result = 31 * result + if (active_subscription_products != null) active_subscription_products!!.hashCode() else 0
        result = 31 * result + if (banners != null) banners!!.hashCode() else 0
        result = 31 * result + banner_display_time
        result = 31 * result + if (deleted_issue_ids != null) deleted_issue_ids!!.hashCode() else 0
        result = 31 * result + getCategories().hashCode()
        return result
    }
}
