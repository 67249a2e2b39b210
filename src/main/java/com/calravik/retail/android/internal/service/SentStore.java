/*
 * Logs fired triggers in the "sent" table, one appended row per send, with a type column holding
 * "notification" or "geotrigger". Nothing removes duplicates, so a trigger fired twice leaves two
 * rows. lastSent looks at both types together, while listing and clearing each work on one type
 * only, so clearing notifications leaves the geotrigger history in place.
 */
package com.calravik.retail.android.internal.service;

import android.content.ContentValues;
import android.database.Cursor;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;

/**
 * The record of the notifications shown and the geotriggers handled, with their times.
 * a() and b() clear them, c() and d() list them.
 */
public final class SentStore {
    /**
     * Values of the type column; every query uses these same strings to keep notification rows
     * apart from geotrigger rows.
     */
    private static final String NOTIFICATION = "notification";
    private static final String GEOTRIGGER = "geotrigger";

    private final DatabaseProvider databaseProvider;

    public SentStore(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    public final void addNotification(FilterableNotification notification, long sentAt) {
        // The notification's id is stored as trigger_id, the column lastSent matches against.
        add(NOTIFICATION, notification.getId(), notification.getFenceId(), notification.getMessage(), notification.getData(), sentAt);
    }

    public final void addGeotrigger(Geotrigger geotrigger, long sentAt) {
        add(GEOTRIGGER, geotrigger.getId(), geotrigger.getFenceId(), geotrigger.getMessage(), geotrigger.getData(), sentAt);
    }

    /** When the trigger last fired, as notification or geotrigger. */
    public final Optional<Long> lastSent(String triggerId) {
        // MAX runs over both types, so a trigger fired as a geotrigger counts as well. An
        // aggregate query returns one row even with no match, holding NULL when the trigger never
        // fired.
        Cursor cursor = databaseProvider.openDatabase().rawQuery(
                "SELECT MAX(sent_at) FROM sent WHERE trigger_id = ?", new String[]{triggerId});
        try {
            // The isNull check turns that NULL row into empty instead of a time.
            return cursor.moveToFirst() && !cursor.isNull(0) ? new Present<>(cursor.getLong(0)) : Optionals.<Long>c();
        } finally {
            cursor.close();
        }
    }

    public final void a() {
        // Removes only notification rows; lastSent still sees the geotrigger sends.
        databaseProvider.openDatabase().delete("sent", "type = ?", new String[]{NOTIFICATION});
    }

    public final void b() {
        databaseProvider.openDatabase().delete("sent", "type = ?", new String[]{GEOTRIGGER});
    }

    public final ArrayList<SentNotification> c() {
        ArrayList<SentNotification> sent = new ArrayList<>();
        Cursor cursor = query(NOTIFICATION);
        try {
            while (cursor.moveToNext()) {
                // Columns arrive in query()'s order: trigger id, fence id, message, data, then
                // sent_at as the send time.
                sent.add(new SentNotification(new FilterableNotification(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3)), cursor.getLong(4)));
            }
        } finally {
            cursor.close();
        }
        return sent;
    }

    public final ArrayList<SentGeotrigger> d() {
        ArrayList<SentGeotrigger> sent = new ArrayList<>();
        Cursor cursor = query(GEOTRIGGER);
        try {
            while (cursor.moveToNext()) {
                sent.add(new SentGeotrigger(new Geotrigger(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3)), cursor.getLong(4)));
            }
        } finally {
            cursor.close();
        }
        return sent;
    }

    private void add(String type, String triggerId, String fenceId, String message, String data, long sentAt) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("trigger_id", triggerId);
        values.put("fence_id", fenceId);
        values.put("message", message);
        values.put("data", data);
        values.put("sent_at", sentAt);
        databaseProvider.openDatabase().insert("sent", null, values);
    }

    /**
     * Sorted by sent_at ascending, so lists run from oldest to newest; rows with the same time
     * have no fixed order.
     */
    private Cursor query(String type) {
        return databaseProvider.openDatabase().query("sent",
                new String[]{"trigger_id", "fence_id", "message", "data", "sent_at"},
                "type = ?", new String[]{type}, null, null, "sent_at");
    }
}
