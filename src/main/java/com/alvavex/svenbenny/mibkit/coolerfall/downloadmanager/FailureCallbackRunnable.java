/*
 * Runnable that, when run, reports a task's failure to its callback, passing the task's id and its
 * stored message string.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

final class FailureCallbackRunnable implements Runnable {
    final HandlerExecutor executor;
    final DownloadTask task;

    FailureCallbackRunnable(HandlerExecutor executor, DownloadTask task) {
        this.executor = executor;
        this.task = task;
    }

    @Override public void run() {
        task.callback.onFailure(task.id, task.message);
    }
}
