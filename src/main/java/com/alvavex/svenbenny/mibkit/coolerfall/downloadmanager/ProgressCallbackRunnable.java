/*
 * Holds a progress snapshot, with bytes read and total bytes fixed when it is built, and hands
 * both to the task's callback later, on whichever thread runs this Runnable.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

final class ProgressCallbackRunnable implements Runnable {
    final HandlerExecutor executor;
    final DownloadTask task;
    final long bytesRead;
    final long totalBytes;

    ProgressCallbackRunnable(HandlerExecutor executor, DownloadTask task,
                             long bytesRead, long totalBytes) {
        this.executor = executor;
        this.task = task;
        this.bytesRead = bytesRead;
        this.totalBytes = totalBytes;
    }

    @Override public void run() {
        task.callback.onProgress(bytesRead, totalBytes);
    }
}
