/*
 * Mirrors the backend's app configuration as read-only fields named after the JSON keys, each
 * starting at zero, false or null. The nested LiveWindow, SubscriptionApi and Promotion classes
 * follow the nesting of the JSON objects.
 */
package com.alvavex.fulfillmentkit.model

/**
 * The app configuration the backend serves at "config". Converted field by field (by JSON name)
 * into serviceplus.pojos.AppConfig.
 */
class ApplicationConfig {
    val max_issue_request_size: Int = 0
    val progressive_download: Boolean = false
    val issue_image_url_template: String? = null
    val subscription_image_url_template: String? = null
    val folder_image_url_template: String? = null
    val folder_section_enabled: Boolean = false
    val rss_feed_enabled: Boolean = false
    val rss_feed_url: String? = null
    val logout_enabled: Boolean = false
    val logout_type: Int = 0
    val sharing_enabled: Boolean = false
    /**
     * Null rather than empty when no live windows are given, so callers must check for null before
     * iterating.
     */
    val live_window_data: List<LiveWindow>? = null
    val localytics_key: String? = null
    val localytics_sender_id: String? = null
    val localytics_push_enabled: Boolean = false
    val omniture_key: String? = null
    val omniture_tracking_server: String? = null
    val omniture_offline_reporting_enabled: Boolean = false
    val flurry_key: String? = null
    val google_analytics_key: String? = null
    val admarvel_partner_id: String? = null
    /**
     * The activity picks the tablet site id or the smartphone one by device class, and runs
     * interstitials only with the partner id and that site id.
     */
    val admarvel_tab_banner_site_id: String? = null
    val admarvel_smartphone_banner_site_id: String? = null
    val inclusive_issue_id: Int = 0
    val test_device: Boolean = false
    val subscription_api: SubscriptionApi? = null

    class LiveWindow {
        val name: String? = null
        val live_url: String? = null
        val tag_name: String? = null
        val live_show_external_browser_button: Boolean = false
    }

    class SubscriptionApi {
        val state: String? = null
        val my_account_view_url: String? = null
        val my_account_view_initial_launch: Boolean = false
        /**
         * A promotion can only come inside a subscription API block.
         */
        val promotion: Promotion? = null
    }

    class Promotion {
        val code: String? = null
        val message: String? = null
    }
}
