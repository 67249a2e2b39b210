/*
 * The products the app stores list for this app (Google Play and the Amazon Appstore alike), read
 * from stubs/store/products.json: the stand-ins PlayBillingStandIn and AppstoreStandIn answer from it.
 */
package com.alvavex.standin.billing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class StoreProducts {
    private StoreProducts() {
    }

    /** The store's products by SKU, each with sku, type ("inapp" or "subs"), title, price_micros and currency. */
    static Map<String, JsonObject> load() {
        try {
            String text = new String(Files.readAllBytes(new File("stubs/store/products.json").toPath()), StandardCharsets.UTF_8);
            Map<String, JsonObject> products = new LinkedHashMap<>();
            for (JsonElement product : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("products")) {
                products.put(product.getAsJsonObject().get("sku").getAsString(), product.getAsJsonObject());
            }
            return products;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The price as a US shop shows it, e.g. "$2.99". */
    static String price(JsonObject product) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(product.get("currency").getAsString()));
        return format.format(BigDecimal.valueOf(product.get("price_micros").getAsLong(), 6));
    }
}
