/*
 * Downloads every item listed for one vertical of an issue into a cache directory, copies the
 * cache into the download directory, deletes the cache and touches a .downloaded marker under
 * verticals/<vertical>. Failures are sent to the service through notifyVerticalError. Success is
 * announced directly: listeners registered under url + vertical are removed and handed to a
 * CompletedNotifierThread, and the optional notification gets onFinish. Progress is reported while
 * bytes arrive, using the progress, totalSize and lastProgressUpdate fields inherited from
 * DownloadRunnable.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.io.FileUtils;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import remote.zip.download.DownloadItem;
import remote.zip.download.Downloader;

/**
 * A {@link DownloadRunnable} specific to downloading a vertical
 */
class VerticalDownloadRunnable extends DownloadRunnable {

    private static final String TAG = "VerticalDownloadRunnable";

    /**
     * Name of the vertical, used as the key into state.byVertical, appended to url to key
     * listenersByVertical, and as the marker's directory name.
     */
    final String vertical;

    public VerticalDownloadRunnable(final MIBDownloadService service, final String url,
                                    final String userAgent,
                                    final String downloadDirectory, final String cacheDirectory,
                                    final String vertical) {
        super(service, url, userAgent, downloadDirectory, cacheDirectory);
        this.vertical = vertical;
    }

    @Override
    public void run() {
        // A null state ends the run with code 3 before anything is downloaded.
        final DownloadState2 state = this.service.getIssueState(this.url, this.userAgent);

        if (state == null) {
            this.service.notifyVerticalError(this.url, this.vertical, 3);
            return;
        }

        // calculate the total download size
        this.progress = 0;
        this.totalSize = 0;
        // The total is summed before the downloader is fetched; if the vertical is absent it stays
        // 0 and the run ends below with code 5. One item of size -1 makes the total -1, so sizes
        // 50, -1 and 80 give -1.
        if (state.byVertical.containsKey(this.vertical)) {
            for (final DownloadItem item : state.byVertical.get(this.vertical)) {
                final long itemSize = item.getSize();
                if (itemSize == -1) {
                    this.totalSize = -1;
                    break;
                }
                this.totalSize += itemSize;
            }
        }

        Downloader downloader = this.service.getIssueDirectory(this.url, this.userAgent);
        if (downloader == null) {
            this.service.notifyVerticalError(this.url, this.vertical, 3);
            return;
        }

        // This check runs after the downloader lookup, so a missing downloader is reported as code
        // 3 even when the vertical is also unknown.
        if (state.byVertical.containsKey(this.vertical) == false) {
            Logger.error(TAG, "Unable to find key: " + this.vertical);
            this.service.notifyVerticalError(this.url, this.vertical, 5);
            return;
        }

        try {
            for (final DownloadItem item : state.byVertical.get(this.vertical)) {
                // A new listener is created per item, but all of them add to the same progress
                // field, so the count keeps growing across items instead of restarting.
                downloader.download(item, this.cacheDirectory,
                        new Downloader.ProgressListener() {
                            @Override
                            public final void onBytesRead(final long bytesRead) {
                                VerticalDownloadRunnable.this.progress += bytesRead;

                                final long currentTime = System.currentTimeMillis();
                                // Updates go out at most once every 500 ms; bytes read in between
                                // are still added to progress.
                                if (VerticalDownloadRunnable.this.lastProgressUpdate + 500l <
                                        currentTime) {
                                    VerticalDownloadRunnable.this.lastProgressUpdate = currentTime;
                                    final MIBDownloadService service = VerticalDownloadRunnable.this.service;
                                    final String url = VerticalDownloadRunnable.this.url;
                                    final String vertical = VerticalDownloadRunnable.this.vertical;
                                    final long progress = VerticalDownloadRunnable.this.progress;
                                    final long totalSize = VerticalDownloadRunnable.this.totalSize;
                                    final CopyOnWriteArraySet<MIBDownloadService.DownloadListener> listeners =
                                            service.listenersByVertical.get(url + vertical);
                                    if (listeners != null) {
                                        service.new ProgressNotifierThread(url, listeners, progress,
                                                totalSize).start();
                                    }
                                    if (service.notification != null) {
                                        service.notification.onProgress(service,
                                                new DownloadNotification.DownloadKey(1, url, vertical),
                                                progress, totalSize);
                                    }
                                }
                            }
                        });
            }

            // move the temporary download directory to the output directory
            final File from = new File(this.cacheDirectory);
            final File to = new File(this.downloadDirectory);
            FileUtils.copyDirectory(from, to);
            // delete the temp directory
            FileUtils.forceDelete(from);

            // mark this vertical as successfully downloaded.
            try {
                FileUtils.touch(new File(this.downloadDirectory + File
                        .separator + "verticals" + File.separator + vertical + File
                        .separator + ".downloaded"));
            } catch (final IOException e) {
                // ignored: a missing marker file does not fail the download
            }
        } catch (final IOException e) {
            Logger.error(TAG, "Unable to download vertical", e);
            // isNetworkError picks code 2, otherwise code 3.
            this.service.notifyVerticalError(this.url, this.vertical, isNetworkError(e) ? 2 : 3);
            return;
        } catch (final InterruptedException e) {
            Logger.error(TAG, "Vertical download interrupted", e);
            // Interruption during any item download is reported as code 4.
            this.service.notifyVerticalError(this.url, this.vertical, 4);
            return;
        }


        final MIBDownloadService service = this.service;
        final CopyOnWriteArraySet<MIBDownloadService.DownloadListener> listeners =
                service.listenersByVertical.remove(this.url + this.vertical);
        if (listeners != null) {
            service.new CompletedNotifierThread(this.url, new ArrayList<>(listeners)).start();
        }
        if (service.notification != null) {
            service.notification.onFinish(service, new DownloadNotification.DownloadKey(1, this.url, this.vertical));
        }
    }
}
