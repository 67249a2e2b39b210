/*
 * add gives a request an increasing id, marks it PENDING, stores it and hands a Job to the worker
 * pool. A worker's run marks it RUNNING, clears the target file and calls transfer until it
 * succeeds or runs out of retries, then posts onSuccess or onFailure. Progress and state live on
 * the request in volatile fields that the caller's thread and the workers both read. cancel only
 * removes the request and sets its flag. The worker polls that flag at fixed points, so finished
 * requests stay queryable while cancelled ones vanish at once.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the manager's downloads by id and runs them on a few worker threads, higher priority and
 * then earlier requests first. Callbacks go to the main thread. A request is held, whatever its
 * state, until it is cancelled.
 */
public final class DownloadRequestQueue {
    /**
     * Core and maximum size are both THREADS, so the pool holds three workers. With an unbounded
     * queue, extra jobs wait instead of adding threads.
     */
    private static final int THREADS = 3;
    /** Failure statuses: the server answered with something other than the file... */
    private static final int STATUS_HTTP_CODE = 8;
    /** ...or the transfer broke off. */
    private static final int STATUS_DATA_ERROR = 9;

    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    /**
     * incrementAndGet starts ids at 1, and ids are not reused after a cancel.
     */
    private final AtomicInteger ids = new AtomicInteger();
    private final Executor delivery = new HandlerExecutor(new Handler(Looper.getMainLooper())).executor;
    /**
     * The priority queue orders its entries through Job.compareTo, so only Job instances may be
     * submitted.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(THREADS, THREADS, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());

    DownloadRequestQueue() {
    }

    /**
     * The state of the download of uri, INVALID when none is held.
     */
    public DownloadState state(Uri uri) {
        // Two request objects for the same uri can both be held; the scan returns whichever the
        // map yields first.
        for (DownloadRequest request : requests.values()) {
            if (request.uri.equals(uri)) {
                return request.state;
            }
        }
        return DownloadState.INVALID;
    }

    /**
     * Gives the request its id and queues it; false when the request is already held.
     */
    public boolean add(DownloadRequest request) {
        // DownloadRequest does not override equals, so only the very same object is refused, found
        // by a linear scan.
        if (requests.containsValue(request)) {
            return false;
        }
        request.downloadId = ids.incrementAndGet();
        request.state = DownloadState.PENDING;
        requests.put(request.downloadId, request);
        // The job is queued after put, so state(id) already reads PENDING when a worker picks it
        // up.
        workers.execute(new Job(request));
        return true;
    }

    DownloadState state(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        return request == null ? DownloadState.INVALID : request.state;
    }

    /**
     * Stops the download and forgets it, without a callback. A partly written file is deleted.
     */
    boolean cancel(int downloadId) {
        // Removal makes state(id) INVALID at once, even while a worker is still running the
        // request.
        DownloadRequest request = requests.remove(downloadId);
        if (request == null) {
            return false;
        }
        // The worker sees this flag only at its checks: before starting, between chunks, after a
        // failed attempt and before the final callback.
        request.cancelled = true;
        return true;
    }

    private void run(final DownloadRequest request) {
        // Cancelled while still queued: no onStart, and the file is not touched.
        if (request.cancelled) {
            return;
        }
        request.state = DownloadState.RUNNING;
        delivery.execute(new Runnable() {
            @Override public void run() {
                request.callback.onStart();
            }
        });
        File file = new File(request.destinationFilePath);
        // transfer resumes from file.length(), so a leftover file would otherwise count as bytes
        // already downloaded.
        file.delete();
        int status;
        // IOExceptions are retried; an HTTP status failure breaks at once. With retryTime 2,
        // attempts 0, 1 and 2 run, giving three tries and two onRetry calls.
        for (int attempt = 0; ; attempt++) {
            try {
                status = transfer(request, file);
                break;
            } catch (IOException e) {
                // Set before the break check, so the last failed attempt reports
                // STATUS_DATA_ERROR.
                status = STATUS_DATA_ERROR;
                if (attempt >= request.retryTime || request.cancelled) {
                    break;
                }
                delivery.execute(new Runnable() {
                    @Override public void run() {
                        request.callback.onRetry(request.downloadId);
                    }
                });
                try {
                    Thread.sleep(request.retryInterval);
                } catch (InterruptedException interrupted) {
                    break;
                }
            }
        }
        // This also covers transfer returning on a mid-stream cancel. The partial file is removed,
        // no callback is sent and state stays RUNNING.
        if (request.cancelled) {
            file.delete();
            return;
        }
        final int result = status;
        // State is set on the worker before the callback is posted, so a query may see SUCCESSFUL
        // before onSuccess runs.
        request.state = result == 0 ? DownloadState.SUCCESSFUL : DownloadState.FAILURE;
        delivery.execute(new Runnable() {
            @Override public void run() {
                if (result == 0) {
                    request.callback.onSuccess(request.downloadId, request.destinationFilePath);
                } else {
                    request.callback.onFailure(request.downloadId, result);
                }
            }
        });
    }

    /**
     * Writes the file, going on from what an earlier attempt wrote. Returns 0 when it is whole,
     * or the failure status.
     */
    private int transfer(final DownloadRequest request, File file) throws IOException {
        long offset = file.length();
        HttpURLConnection connection = request.downloader.open(request.uri, offset);
        try {
            int code = connection.getResponseCode();
            // A 200 means the server ignored Range and sends the whole file, so writing restarts
            // at 0 and overwrites instead of appending.
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                return STATUS_HTTP_CODE;
            }
            long length = connection.getContentLengthLong();
            // Content length counts only the remaining bytes. For example, offset 1000 plus length
            // 4000 gives a total of 5000, and an unknown length gives -1.
            final long total = length < 0 ? -1 : offset + length;
            long written = offset;
            // Starting at 0 lets the first chunk report at once.
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, offset > 0)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (request.cancelled) {
                        return STATUS_DATA_ERROR;
                    }
                    out.write(buffer, 0, read);
                    written += read;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= request.progressInterval) {
                        lastReport = now;
                        report(request, written, total);
                    }
                }
            }
            // A final report gives the full count even when throttling skipped the last chunk.
            report(request, written, total);
            return 0;
        } finally {
            connection.disconnect();
        }
    }

    private void report(final DownloadRequest request, final long progress, final long total) {
        delivery.execute(new Runnable() {
            @Override public void run() {
                request.callback.onProgress(progress, total);
            }
        });
    }

    /**
     * A queued request, ordered by priority and then by id.
     */
    private final class Job implements Runnable, Comparable<Job> {
        private final DownloadRequest request;

        Job(DownloadRequest request) {
            this.request = request;
        }

        @Override public int compareTo(Job other) {
            // Operands are reversed so that HIGH, the largest ordinal, sorts first. Ties go to the
            // smaller, earlier id.
            int order = other.request.priority.compareTo(request.priority);
            return order != 0 ? order : Integer.compare(request.downloadId, other.request.downloadId);
        }

        @Override public void run() {
            DownloadRequestQueue.this.run(request);
        }
    }
}
