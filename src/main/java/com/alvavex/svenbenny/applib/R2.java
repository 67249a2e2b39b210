package com.alvavex.svenbenny.applib;

/**
 * The resource ids applib reads under R2, with R's values; BrandFlags holds the brand's push bools.
 */
public final class R2 {

    public static final class BrandFlags {
        public static final int brand_fcm_localytics_push_enabled = R.bool.brand_fcm_localytics_push_enabled;
        public static final int brand_localytics_key_enabled = R.bool.brand_localytics_key_enabled;
    }

    public static final class drawable {
        public static final int favorites_in_cloud = R.drawable.favorites_in_cloud;
    }

    public static final class id {
        public static final int bookmark_thumbnail = R.id.bookmark_thumbnail;
        public static final int remove_bookmark_button = R.id.remove_bookmark_button;
        public static final int vertical_name = R.id.vertical_name;
    }

    public static final class layout {
        public static final int favorites_item = R.layout.favorites_item;
    }
}
