/*
 * Runnable that tells a task's callback the download has started; running it calls onStart with no
 * arguments.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

final class StartCallbackRunnable implements Runnable {
    final HandlerExecutor executor;
    final DownloadTask task;
    final long length;

    StartCallbackRunnable(HandlerExecutor executor, DownloadTask task, long length) {
        this.executor = executor;
        this.task = task;
        this.length = length;
    }

    @Override public void run() {
        task.callback.onStart();
    }
}
