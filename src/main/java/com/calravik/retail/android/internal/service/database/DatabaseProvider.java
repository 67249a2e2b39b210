package com.calravik.retail.android.internal.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Plot database "plot.db": loaded fences and their triggers, fence entry times, sent
 * notifications and geotriggers, and recent locations. The task queue opens it for each drain
 * and closes it afterwards; tasks get the open connection from openDatabase().
 */
public final class DatabaseProvider extends SQLiteOpenHelper {

    public DatabaseProvider(Context context) {
        super(context, "plot.db", null, 1);
    }

    public final SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE fences (id TEXT PRIMARY KEY, device_id TEXT, latitude REAL, longitude REAL, radius REAL)");
        db.execSQL("CREATE TABLE triggers (id TEXT PRIMARY KEY, fence_id TEXT, type TEXT, message TEXT, data TEXT, latency INTEGER)");
        db.execSQL("CREATE TABLE entries (trigger_id TEXT PRIMARY KEY, entered_at INTEGER)");
        db.execSQL("CREATE TABLE sent (type TEXT, trigger_id TEXT, fence_id TEXT, message TEXT, data TEXT, sent_at INTEGER)");
        db.execSQL("CREATE TABLE locations (time INTEGER, latitude REAL, longitude REAL, accuracy REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
