/*
 * Records, for each trigger, the time the device entered that trigger's fence, in the "entries"
 * table keyed by trigger id. setEntryTime overwrites any earlier time, getEntryTime reads it back
 * as an Optional, and clear removes the row.
 */
package com.calravik.retail.android.internal.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

/**
 * When the device entered the fence of each trigger it is inside of (milliseconds since 1970).
 */
public final class RegionEntries {
    private final DatabaseProvider databaseProvider;

    public RegionEntries(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    public final Optional<Long> getEntryTime(String triggerId) {
        Cursor cursor = databaseProvider.openDatabase().query("entries", new String[]{"entered_at"},
                "trigger_id = ?", new String[]{triggerId}, null, null, null);
        try {
            // Empty when the trigger has no row; at most one row can match, because trigger_id is
            // the table's primary key.
            return cursor.moveToFirst() ? new Present<>(cursor.getLong(0)) : Optionals.<Long>c();
        } finally {
            // Closed in finally, so the cursor is released even if reading it throws.
            cursor.close();
        }
    }

    public final void setEntryTime(String triggerId, long enteredAt) {
        ContentValues values = new ContentValues();
        values.put("trigger_id", triggerId);
        values.put("entered_at", enteredAt);
        // CONFLICT_REPLACE removes an existing row with the same trigger id before inserting, so a
        // second entry replaces the first time instead of failing.
        databaseProvider.openDatabase().insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The device has left the trigger's fence. */
    public final void clear(String triggerId) {
        // Deleting a trigger that has no row changes nothing.
        databaseProvider.openDatabase().delete("entries", "trigger_id = ?", new String[]{triggerId});
    }
}
