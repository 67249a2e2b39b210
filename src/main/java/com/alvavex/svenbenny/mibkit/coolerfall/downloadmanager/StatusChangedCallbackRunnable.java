/*
 * Runnable that forwards a status code to the task's callback through onStatusChanged, together
 * with the task id; the status is fixed when the Runnable is built.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

final class StatusChangedCallbackRunnable implements Runnable {
    final HandlerExecutor executor;
    final DownloadTask task;
    final int status;
    final String message;

    StatusChangedCallbackRunnable(HandlerExecutor executor, DownloadTask task,
                                  int status, String message) {
        this.executor = executor;
        this.task = task;
        this.status = status;
        this.message = message;
    }

    @Override public void run() {
        task.callback.onStatusChanged(task.id, status);
    }
}
