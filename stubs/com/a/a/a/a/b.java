/*
 * Stand-in for CWAC LoaderEx's SQLiteCursorLoader (com.commonsware.cwac.loaderex.acl; CommonsWare's
 * own repository, not served here), under the name the code calls: a support-library loader that
 * runs one raw query on a SQLiteOpenHelper's database in the background and hands the cursor to the
 * loader callbacks; onContentChanged runs the query again.
 */
package com.a.a.a.a;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

public class b extends AsyncTaskLoader<Cursor> {
    private final SQLiteOpenHelper helper;
    private final String sql;
    private final String[] args;
    private Cursor cursor;

    public b(Context context, SQLiteOpenHelper helper, String sql, String[] args) {
        super(context);
        this.helper = helper;
        this.sql = sql;
        this.args = args;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result = helper.getReadableDatabase().rawQuery(sql, args);
        // Fills the cursor's window here, off the main thread.
        result.getCount();
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            close(data);
            return;
        }
        Cursor previous = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (previous != data) {
            close(previous);
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        close(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        close(cursor);
        cursor = null;
    }

    private static void close(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }
}
