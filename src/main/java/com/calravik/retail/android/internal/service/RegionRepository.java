/*
 * Stores the fences fetched for a device, with their triggers, in the "fences" and "triggers"
 * tables, and rebuilds them as Fence objects. save() replaces every stored fence inside one
 * transaction. load() reads fences in id order and runs one trigger query per fence. fetchFences,
 * the RegionClient call, does its load inside a task on the task queue and calls the listener from
 * there; the other public methods query the database on the calling thread. getRegions and
 * getNearestDistance load afresh on each call.
 */
package com.calravik.retail.android.internal.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.scheduling.Task;
import com.calravik.retail.android.internal.scheduling.TaskQueue;
import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.service.model.Fence;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The fences last loaded from the fence server, with their triggers, in the database. Runs on the
 * task queue, where the database is open.
 */
public final class RegionRepository implements RegionClient {
    private final DatabaseProvider databaseProvider;
    private final TaskQueue taskQueue;

    public RegionRepository(DatabaseProvider databaseProvider, TaskQueue taskQueue) {
        this.databaseProvider = databaseProvider;
        this.taskQueue = taskQueue;
    }

    @Override
    public final void fetchFences(final String deviceId, final FenceListener listener) {
        taskQueue.submit(new Task() {
            @Override
            public final void run() {
                // Only fences saved under this device id are returned, in id order; the listener
                // is called from the task, after fetchFences has already returned.
                listener.onFences(load("device_id = ?", new String[]{deviceId}));
            }
        });
    }

    public final List<Fence> getFences() {
        // A null selection loads every stored fence, whatever device it was saved for.
        return load(null, null);
    }

    /** The fences, only those with triggers if withTriggersOnly. */
    public final Set<Region> getRegions(boolean withTriggersOnly) {
        // A LinkedHashSet keeps the load's id order; Fence does not override equals, so every
        // loaded fence stays a separate element.
        Set<Region> regions = new LinkedHashSet<>();
        for (Fence fence : getFences()) {
            // With withTriggersOnly false every fence passes; with true, fences whose trigger list
            // is empty are skipped.
            if (!withTriggersOnly || !fence.getTriggers().isEmpty()) {
                regions.add(fence);
            }
        }
        return regions;
    }

    /** Metres to the edge of the nearest fence; empty without fences. */
    public final Optional<Double> getNearestDistance(Location location) {
        // Starts empty, so with no fences the result is empty rather than a distance.
        Optional<Double> nearest = Optionals.c();
        for (Fence fence : getFences()) {
            // distanceTo gives 0 anywhere inside a fence, so a containing fence always wins;
            // fences 120 m and 0 m away yield 0.
            double distance = fence.distanceTo(location.getLatitude(), location.getLongitude());
            // Strict less-than keeps the first of several equal distances.
            if (nearest.isEmpty() || distance < nearest.get()) {
                nearest = new Present<>(distance);
            }
        }
        return nearest;
    }

    /** Replaces the stored fences with those loaded for deviceId. */
    public final void save(String deviceId, List<Fence> fences) {
        SQLiteDatabase db = databaseProvider.openDatabase();
        // The transaction makes the clear and every insert one change: if anything throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, leaving the old
        // fences.
        db.beginTransaction();
        try {
            // Clears the fences of every device, not only deviceId, so afterwards the tables hold
            // just this save's fences.
            clear();
            for (Fence fence : fences) {
                ContentValues values = new ContentValues();
                values.put("id", fence.getId());
                values.put("device_id", deviceId);
                values.put("latitude", fence.getLatitude());
                values.put("longitude", fence.getLongitude());
                values.put("radius", fence.getRadius());
                // insert() returns -1 instead of throwing when a row breaks a constraint, such as
                // a repeated fence id, so that row is left out and the rest is still committed.
                db.insert("fences", null, values);
                // Each trigger row points to its fence through fence_id, which triggers() uses to
                // rebuild the list.
                for (Trigger trigger : fence.getTriggers()) {
                    values = new ContentValues();
                    values.put("id", trigger.getId());
                    values.put("fence_id", fence.getId());
                    values.put("type", trigger.getType());
                    values.put("message", trigger.getMessage());
                    values.put("data", trigger.getData());
                    values.put("latency", trigger.getLatency());
                    db.insert("triggers", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Removes all fences; true if there were any. */
    public final boolean clear() {
        SQLiteDatabase db = databaseProvider.openDatabase();
        // Triggers are always deleted in full first; only the number of fences deleted decides the
        // result.
        db.delete("triggers", null, null);
        return db.delete("fences", null, null) > 0;
    }

    /** Removes the triggers of one type ("notification" or "geotrigger"). */
    public final void dropTriggers(String type) {
        // Fences stay in place, so getRegions(true) afterwards skips any fence left with no
        // triggers.
        databaseProvider.openDatabase().delete("triggers", "type = ?", new String[]{type});
    }

    private List<Fence> load(String selection, String[] args) {
        SQLiteDatabase db = databaseProvider.openDatabase();
        List<Fence> fences = new ArrayList<>();
        Cursor cursor = db.query("fences", new String[]{"id", "latitude", "longitude", "radius"},
                selection, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // The fence id is read twice, once for the Fence and once to query its triggers on
                // the same database while this cursor is still open.
                fences.add(new Fence(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2),
                        cursor.getDouble(3), triggers(db, cursor.getString(0))));
            }
        } finally {
            cursor.close();
        }
        return fences;
    }

    /**
     * Triggers of one fence in id order; a fence with none gets an empty list.
     */
    private static List<Trigger> triggers(SQLiteDatabase db, String fenceId) {
        List<Trigger> triggers = new ArrayList<>();
        Cursor cursor = db.query("triggers", new String[]{"id", "type", "message", "data", "latency"},
                "fence_id = ?", new String[]{fenceId}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                triggers.add(new Trigger(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4)));
            }
        } finally {
            cursor.close();
        }
        return triggers;
    }
}
