/*
 * Single-worker executor for DownloadFutureTask jobs that tracks which job is executing, so
 * hasQueuedWork counts both queued and running work. After each job it reports a cancelled
 * metadata or vertical download to the service as error 4. Once no work remains it clears
 * service.started and calls service.onIdle, then the optional idleCallback.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.PausableThreadPoolExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

final class DownloadExecutor extends PausableThreadPoolExecutor {
    private final MIBDownloadService service;
    /**
     * Jobs are added in beforeExecute and removed in afterExecute; a concurrent queue lets
     * hasQueuedWork read it from other threads.
     */
    ConcurrentLinkedQueue<DownloadFutureTask> running = new ConcurrentLinkedQueue<>();
    IdleCallback idleCallback;

    public DownloadExecutor(final MIBDownloadService downloadService, final int corePoolSize, final int maximumPoolSize, final long keepAliveTime, final TimeUnit unit, final BlockingQueue<Runnable> workQueue) {
        // Always a single worker; the given sizes and keep-alive time are ignored
        super(1, 1, 0L, unit, workQueue);
        this.service = downloadService;
    }

    @Override
    protected final void afterExecute(final Runnable runnable, final Throwable throwable) {
        super.afterExecute(runnable, throwable);
        // Only DownloadFutureTask is accepted; any other Runnable makes both hooks throw
        // IllegalArgumentException.
        if (!(runnable instanceof DownloadFutureTask)) {
            throw new IllegalArgumentException();
        } else {
            DownloadFutureTask task = (DownloadFutureTask) runnable;
            // Removed before the checks below, so hasQueuedWork no longer counts this job.
            running.remove(task);
            try {
                // The job has finished, so get returns at once, surfacing its failure or
                // cancellation as an exception.
                task.get();
            } catch (InterruptedException err) {
                Logger.e("DownloadExecutor", "Execution was interrupted", err);
            } catch (ExecutionException err) {
                Logger.e("DownloadExecutor", "Execution failed", err);
            } catch (final CancellationException err) {
                MIBDownloadService service = this.service;
                Class<MetadataDownloadRunnable> metadataClass = MetadataDownloadRunnable.class;
                DownloadRunnable downloadRunnable = task.task;
                if (metadataClass.isInstance(downloadRunnable)) {
                    service.notifyError(downloadRunnable.getUrl(), 4);
                } else if (VerticalDownloadRunnable.class.isInstance(downloadRunnable)) {
                    VerticalDownloadRunnable verticalRunnable = (VerticalDownloadRunnable) downloadRunnable;
                    service.notifyVerticalError(verticalRunnable.getUrl(), verticalRunnable.vertical, 4);
                }
            } finally {
                // Placed in finally so the idle transition also happens after a failed or
                // cancelled job.
                if (!this.hasQueuedWork()) {
                    this.service.started = false;
                    this.service.onIdle();
                }
            }

            // idleCallback runs after service.onIdle, and only if no work is queued or running at
            // this point.
            if (this.idleCallback != null && !this.hasQueuedWork()) {
                this.idleCallback.onIdle();
            }

        }
    }

    @Override
    public final void beforeExecute(Thread thread, Runnable runnable) {
        if (!(runnable instanceof DownloadFutureTask)) {
            throw new IllegalArgumentException();
        } else {
            DownloadFutureTask task = (DownloadFutureTask) runnable;
            // Recorded before super.beforeExecute so the job counts as running from the moment the
            // worker picks it up.
            this.running.add(task);
            super.beforeExecute(thread, runnable);
        }
    }

    public final boolean hasQueuedWork() {
        return !this.getQueue().isEmpty() || !this.running.isEmpty();
    }

    public interface IdleCallback {
        void onIdle();
    }
}
