/*
 * Only holds values. Most getters return their field unchanged. The subscription getters reach
 * into the nested SubscriptionApi and Promotion objects and return null, or false, when either
 * level is missing, so callers need no null checks of their own.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.List;

/**
 * The app configuration, filled by Gson from com.alvavex.fulfillmentkit.model.ApplicationConfig
 * (same JSON names). The fields callers read under their JSON names are public; the others are
 * read through getters.
 */
@Deprecated
public class AppConfig {

    /**
     * Callers read these fields directly. A key missing from the JSON leaves the field at its Java
     * default: 0, false or null.
     */
    public int max_issue_request_size;
    public boolean progressive_download;
    public String issue_image_url_template;
    public String subscription_image_url_template;
    public String folder_image_url_template;
    public int inclusive_issue_id;
    public boolean test_device;

    private boolean folder_section_enabled;
    private boolean rss_feed_enabled;
    private String rss_feed_url;
    private boolean logout_enabled;
    private int logout_type;
    private boolean sharing_enabled;
    /**
     * Null when the key is absent; getLiveWindowData returns the list as it is, without wrapping
     * or copying.
     */
    private List<LiveWindow> live_window_data;
    private String localytics_key;
    private String localytics_sender_id;
    private boolean localytics_push_enabled;
    private String omniture_key;
    private String omniture_tracking_server;
    private boolean omniture_offline_reporting_enabled;
    private String flurry_key;
    private String google_analytics_key;
    private String admarvel_partner_id;
    private String admarvel_tab_banner_site_id;
    private String admarvel_smartphone_banner_site_id;
    /** Serialized as "subscription_api"; holds "promotion" only when a promotion exists. */
    private SubscriptionApi subscription_api;

    public boolean isFolderSectionEnabled() {
        return folder_section_enabled;
    }

    public boolean isRssFeedEnabled() {
        return rss_feed_enabled;
    }

    public String getRssFeedUrl() {
        return rss_feed_url;
    }

    public boolean isLogoutEnabled() {
        return logout_enabled;
    }

    public int getLogoutType() {
        return logout_type;
    }

    public boolean isSharingEnabled() {
        return sharing_enabled;
    }

    public List<LiveWindow> getLiveWindowData() {
        return live_window_data;
    }

    public String getLocalyticsKey() {
        return localytics_key;
    }

    public String getLocalyticsSenderId() {
        return localytics_sender_id;
    }

    public boolean getLocalyticsPushEnabled() {
        return localytics_push_enabled;
    }

    public String getOmnitureKey() {
        return omniture_key;
    }

    public String getOmnitureTrackingServer() {
        return omniture_tracking_server;
    }

    public boolean isOmnitureOfflineReportingEnabled() {
        return omniture_offline_reporting_enabled;
    }

    public String getFlurryKey() {
        return flurry_key;
    }

    public String getGoogleAnalyticsKey() {
        return google_analytics_key;
    }

    public String getAdMarvelPartnerId() {
        return admarvel_partner_id;
    }

    public String getAdMarvelTabBannerSiteId() {
        return admarvel_tab_banner_site_id;
    }

    public String getAdMarvelSmartPhoneBannerSiteId() {
        return admarvel_smartphone_banner_site_id;
    }

    /** "test" or "production"; null without a subscription API. */
    public String getSubscriptionApiState() {
        return subscription_api == null ? null : subscription_api.state;
    }

    public String getMyAccountViewUrl() {
        // Uses the same null guard as the state getter.
        return subscription_api == null ? null : subscription_api.my_account_view_url;
    }

    public boolean isMyAccountViewInitialLaunch() {
        // Returns false rather than failing when there is no subscription object, since a
        // primitive cannot carry null.
        return subscription_api != null && subscription_api.my_account_view_initial_launch;
    }

    public String getPromotionCode() {
        // A two-level guard: the result is null when either the subscription object or its
        // promotion is missing.
        return subscription_api == null || subscription_api.promotion == null ? null : subscription_api.promotion.code;
    }

    public String getPromotionMessage() {
        return subscription_api == null || subscription_api.promotion == null ? null : subscription_api.promotion.message;
    }

    /**
     * A live stream window for the drawer.
     */
    public static class LiveWindow {
        public String name;
        public String live_url;
        public String tag_name;
        /**
         * False when the key is absent; all fields of this class are read directly by callers.
         */
        public boolean live_show_external_browser_button;
    }

    /**
     * Private, and reached only through the getters above, which shield callers from its absence.
     */
    private static class SubscriptionApi {
        String state;
        String my_account_view_url;
        boolean my_account_view_initial_launch;
        Promotion promotion;
    }

    /**
     * Read only through getPromotionCode and getPromotionMessage, each of which checks for null
     * first.
     */
    private static class Promotion {
        String code;
        String message;
    }
}
