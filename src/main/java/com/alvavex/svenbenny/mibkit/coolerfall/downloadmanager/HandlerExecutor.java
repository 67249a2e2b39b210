/*
 * Wraps an Android Handler in an Executor, so each submitted Runnable is posted to that Handler's
 * message queue instead of running on the caller's thread.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import android.os.Handler;

import java.util.concurrent.Executor;

/** Custom Executor that just posts to a Handler. */
final class HandlerExecutor {
    final Executor executor;

    public HandlerExecutor(Handler handler) {
        executor = new Executor() {
            @Override public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }
}
