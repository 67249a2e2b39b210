/*
 * Runnable that reports success to the task's callback through the single-argument onSuccess,
 * passing only the task id.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

final class SuccessCallbackRunnable implements Runnable {
    final HandlerExecutor executor;
    final DownloadTask task;

    SuccessCallbackRunnable(HandlerExecutor executor, DownloadTask task) {
        this.executor = executor;
        this.task = task;
    }

    @Override public void run() {
        task.callback.onSuccess(task.id);
    }
}
