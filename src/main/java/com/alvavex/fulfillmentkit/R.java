package com.alvavex.fulfillmentkit;

public final class R {

    public static final class BrandIds {
        public static final int brand_api_key = 0x7f0d003b;
        public static final int brand_api_version = 0x7f0d003c;
        public static final int brand_app_name = 0x7f0d003d;
        public static final int brand_id = 0x7f0d003f;
        public static final int service_plus_url = 0x7f0d0139;
        public static final int status_bar_notification_info_overflow = 0x7f0d015a;
    }

    public static final class StoreIds {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;
        public static final int store_amazon = 0x7f050037;
        public static final int store_google = 0x7f050038;
    }

    public static final class ValueIds {
        public static final int cancel_button_image_alpha = 0x7f0a0007;
        public static final int max_request_size = 0x7f0a0029;
        public static final int status_bar_notification_info_maxnum = 0x7f0a002c;
    }
}
