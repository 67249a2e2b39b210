/*
 * Keeps the Plot service's settings in the app-private SharedPreferences file "plot". Most getters
 * return an Optional that reads as empty until its key is first written, so callers can tell an
 * unset value from a default. The constructor loads the segmentation properties once from keys
 * with the "property." prefix into a map. a(key, value) changes only that map, B() hands out
 * copies of it, and I() writes the whole map back, so changes not followed by I() are lost when
 * the object goes away.
 */
package com.calravik.retail.android.internal.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.HashMap;
import java.util.Map;

/**
 * The Plot service's settings, kept in the SharedPreferences "plot". Setters write at once, but
 * the segmentation properties: a(key, value) changes them in memory and I() saves them.
 */
public final class PlotSettings {
    /**
     * Keeps saved segmentation properties apart from the other keys in the same file; a property
     * "tier" is stored under "property.tier".
     */
    private static final String PROPERTY = "property.";

    private final SharedPreferences preferences;
    /**
     * Property names here carry no prefix. a(key, value) writes only to this map, and I() reads
     * only from it.
     */
    private final Map<String, String> properties = new HashMap<>();

    public PlotSettings(Context context) {
        preferences = context.getSharedPreferences("plot", Context.MODE_PRIVATE);
        // Reads every stored entry once and keeps only prefixed keys, with the prefix cut off, so
        // "property.tier" becomes "tier". The String cast holds for entries written by I(), which
        // stores strings only.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(PROPERTY)) {
                properties.put(entry.getKey().substring(PROPERTY.length()), (String) entry.getValue());
            }
        }
    }

    /** Whether the service is enabled; empty before it was ever set. */
    public final Optional<Boolean> a() {
        // contains() is checked first because getBoolean would return false for a key never set,
        // and that would hide the unset state; the false default is never returned.
        return preferences.contains("enabled") ? new Present<>(preferences.getBoolean("enabled", false)) : Optionals.<Boolean>c();
    }

    public final void a(boolean enabled) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this call already sees the new value.
        preferences.edit().putBoolean("enabled", enabled).apply();
    }

    /** The notifications' small icon, a drawable id of the app. */
    public final void d(int smallIcon) {
        preferences.edit().putInt("small_icon", smallIcon).apply();
    }

    public final Optional<Integer> getSmallIcon() {
        return integer("small_icon");
    }

    /** The notifications' accent colour. */
    public final void e(int accentColor) {
        preferences.edit().putInt("accent_color", accentColor).apply();
    }

    public final Optional<Integer> getAccentColor() {
        return integer("accent_color");
    }

    /** Seconds before a trigger may fire again. */
    public final Optional<Integer> u() {
        return integer("cooldown_period");
    }

    public final void c(int cooldownSeconds) {
        preferences.edit().putInt("cooldown_period", cooldownSeconds).apply();
    }

    /** The account's public token. */
    public final Optional<String> c() {
        return string("public_token");
    }

    public final void b(String publicToken) {
        preferences.edit().putString("public_token", publicToken).apply();
    }

    public final Optional<String> z() {
        return string("advertiser_id");
    }

    public final void l(String advertiserId) {
        preferences.edit().putString("advertiser_id", advertiserId).apply();
    }

    public final Optional<Boolean> A() {
        return preferences.contains("advertiser_opt_out")
                ? new Present<>(preferences.getBoolean("advertiser_opt_out", false)) : Optionals.<Boolean>c();
    }

    public final void c(boolean advertiserOptOut) {
        preferences.edit().putBoolean("advertiser_opt_out", advertiserOptOut).apply();
    }

    /** The segmentation properties. */
    public final Map<String, String> B() {
        // Returns a copy, so a caller changing the result affects neither the stored properties
        // nor what I() saves.
        return new HashMap<>(properties);
    }

    public final void a(String key, String value) {
        // A repeated key replaces its earlier value in the map; the preferences stay unchanged
        // until I() runs.
        properties.put(key, value);
    }

    /** Saves the segmentation properties. */
    public final void I() {
        SharedPreferences.Editor editor = preferences.edit();
        // Writes every property in the map, not only those changed since the last save; keys are
        // never removed here, so a saved property stays in the file.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            editor.putString(PROPERTY + entry.getKey(), entry.getValue());
        }
        // One apply() for the whole editor, so all properties are written together.
        editor.apply();
    }

    /** Marks the segmentation properties as changed since the last fence fetch. */
    public final void g(boolean changed) {
        preferences.edit().putBoolean("properties_changed", changed).apply();
    }

    public final boolean propertiesChanged() {
        // Reads false when the flag was never set, so a fresh install counts as unchanged.
        return preferences.getBoolean("properties_changed", false);
    }

    public final void setLastLocationRequestTime(long timeMillis) {
        preferences.edit().putLong("last_location_request", timeMillis).apply();
    }

    public final Optional<Long> getLastLocationRequestTime() {
        return preferences.contains("last_location_request")
                ? new Present<>(preferences.getLong("last_location_request", 0)) : Optionals.<Long>c();
    }

    /** The id the fence server gave this device; empty before the first fetch. */
    public final Optional<String> getDeviceId() {
        return string("device_id");
    }

    public final void setDeviceId(String deviceId) {
        preferences.edit().putString("device_id", deviceId).apply();
    }

    public final Optional<Integer> getExpiryExtraSeconds() {
        return integer("expiry_extra_seconds");
    }

    public final Optional<Long> getExpiryTime() {
        return preferences.contains("expiry_time")
                ? new Present<>(preferences.getLong("expiry_time", 0)) : Optionals.<Long>c();
    }

    private Optional<Integer> integer(String key) {
        // Because contains() comes first, getInt's default 0 never reaches a caller, while a
        // stored 0 comes back as a present 0.
        return preferences.contains(key) ? new Present<>(preferences.getInt(key, 0)) : Optionals.<Integer>c();
    }

    private Optional<String> string(String key) {
        // Strings need no contains() check: a missing key reads as null and becomes empty.
        String value = preferences.getString(key, null);
        return value != null ? new Present<>(value) : Optionals.<String>c();
    }
}
