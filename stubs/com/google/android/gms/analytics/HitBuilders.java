/* Stand-in for Google Analytics' hit builders: each builds the map of the values it was given. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        final Map<String, String> values = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        T set(String key, Object value) {
            values.put(key, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(values);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder setName(String name) {
            return set("name", name);
        }

        public ItemBuilder setPrice(double price) {
            return set("price", price);
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            return set("currency", currencyCode);
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("quantity", quantity);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            return set("campaign", url);
        }
    }
}
