/*
 * Runs submitted tasks one at a time, in order, on one background HandlerThread named "plot".
 * submit starts that thread on first use, and both submit and enqueue append under a shared lock,
 * then post a wake-up message. Each message drains the whole queue in one batch while one database
 * connection is open, closing it afterwards. hasPendingTasks counts a batch in progress as well as
 * queued tasks.
 */
package com.calravik.retail.android.internal.scheduling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.util.Logger;

import java.util.LinkedList;

public class BasicTaskQueue implements TaskQueue {
    private final LinkedList<Task> queue = new LinkedList<>();
    /**
     * True while a batch is running, so hasPendingTasks still reports work after the last task has
     * left the queue but before the batch has finished.
     */
    private volatile boolean busy = false;
    private Handler handler;
    private HandlerThread thread;
    private final Object lock = new Object();

    private final DatabaseProvider databaseProvider;
    private final Context context;

    public BasicTaskQueue(DatabaseProvider databaseProvider, Context context) {
        this.context = context;
        this.databaseProvider = databaseProvider;
    }

    @Override
    public final void submit(Task task) {
        synchronized (lock) {
            // Only submit creates the thread, and only once, under the lock.
            if (thread == null) {
                thread = new WorkerThread();
                thread.start();
            }
            queue.add(task);
        }

        // If the handler does not exist yet because the thread is still preparing, this wake-up is
        // dropped, and onLooperPrepared picks up the queued task instead.
        notifyWorker();
    }

    // adds a task without starting the worker thread
    @Override
    public final void enqueue(Task task) {
        synchronized (lock) {
            queue.add(task);
        }

        notifyWorker();
    }

    private void notifyWorker() {
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public final boolean hasPendingTasks() {
        synchronized (lock) {
            return busy || !queue.isEmpty();
        }
    }

    @SuppressLint("HandlerLeak")
    private final class WorkerThread extends HandlerThread {
        public WorkerThread() {
            super("plot");
        }

        @Override
        protected final void onLooperPrepared() {
            handler = new Handler() {
                @Override
                public final void handleMessage(Message msg) {

                    // fast exit if there's nothing to do
                    synchronized (lock) {
                        // Leaving early on an empty queue avoids opening the database for a
                        // wake-up that finds nothing to do.
                        if (queue.isEmpty()) {
                            return;
                        }
                    }

                    SQLiteDatabase db;
                    busy = true;

                    try {
                        db = databaseProvider.openDatabase();

                        try {
                            while (true) {
                                Task task;
                                synchronized (lock) {
                                    if (queue.isEmpty()) {
                                        break;
                                    }

                                    // Tasks are removed under the lock but run outside it, so
                                    // submit is never blocked while a task runs, and tasks added
                                    // during the batch are drained in the same loop.
                                    task = queue.removeFirst();
                                }

                                task.run();
                            }
                        } finally {
                            if (db != null) {
                                try {
                                    db.close();
                                    busy = false;
                                } catch (Exception e) {
                                    Logger.logError(context,
                                            "Plot/BasicDatabaseInitializationService",
                                            "Failed to close DB connection", e);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Catching Throwable keeps the worker thread alive when a task throws;
                        // tasks still queued wait for the next wake-up message.
                        Logger.logError(context,
                                "Plot/BasicDatabaseInitializationService",
                                "Unhandled exception in onPostExecute", e);
                    }
                }
            };

            // Drains any tasks queued before the handler existed, whose wake-ups were dropped.
            BasicTaskQueue.this.notifyWorker();
        }
    }
}
