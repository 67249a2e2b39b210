/*
 * Downloads an issue's metadata into a cache directory, then copies the cache into the download
 * directory and deletes it, reporting the outcome to the owning MIBDownloadService through
 * notifyError or notifyComplete. run first asks the service for the issue state and a Downloader,
 * then takes one of two paths. When state.last is null it fetches state.current, reads vertical
 * names from it and downloads the items it gathers one by one. Otherwise it downloads the ZIP held
 * in state.last, extracts it with ZipExtractor and writes download markers for verticals named in
 * the extracted issue.xml. The progress, totalSize and lastProgressUpdate fields inherited from
 * DownloadRunnable are shared with the progress listener.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.io.FileUtils;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import remote.zip.download.DownloadItem;
import remote.zip.download.Downloader;

/**
 * A {@link DownloadRunnable} specific to downloading issue's metadata.
 */
class MetadataDownloadRunnable extends DownloadRunnable {

    private static final String TAG = "MetadataDownloadRunnable";

    public MetadataDownloadRunnable(final MIBDownloadService service, final String url,
                                    final String userAgent,
                                    final String downloadDirectory, final String cacheDirectory) {
        super(service, url, userAgent, downloadDirectory, cacheDirectory);
    }

    @Override
    public void run() {
        // Both lookups go through the service with the same url and user agent; a null from either
        // ends the run with error code 3 and no files written.
        final DownloadState2 state = this.service.getIssueState(this.url, this.userAgent);

        if (state == null) {
            this.service.notifyError(this.url, 3);
            return;
        }

        final Downloader downloader = this.service.getIssueDirectory(this.url, this.userAgent);
        if (downloader == null) {
            this.service.notifyError(this.url, 3);
            return;
        }

        // One listener is reused for every item, so progress accumulates across all files of the
        // run. Updates are throttled: with lastProgressUpdate at 1000 ms, a callback at 1400 only
        // adds bytes, while one at 1501 publishes and moves the mark to 1501.
        final Downloader.ProgressListener listener = new Downloader.ProgressListener() {
            @Override
            public final void onBytesRead(final long bytesRead) {
                MetadataDownloadRunnable.this.progress += bytesRead;

                final long currentTime = System.currentTimeMillis();
                if (MetadataDownloadRunnable.this.lastProgressUpdate + 500l < currentTime) {
                    MetadataDownloadRunnable.this.lastProgressUpdate = currentTime;
                    // Fields are copied into locals so the started ProgressNotifierThread gets
                    // fixed values even as later callbacks keep changing progress.
                    final MIBDownloadService service = MetadataDownloadRunnable.this.service;
                    final String url = MetadataDownloadRunnable.this.url;
                    final long progress = MetadataDownloadRunnable.this.progress;
                    final long totalSize = MetadataDownloadRunnable.this.totalSize;
                    final CopyOnWriteArraySet<MIBDownloadService.DownloadListener> listeners =
                            service.listenersByUrl.get(url);
                    if (listeners != null) {
                        service.new ProgressNotifierThread(url, listeners, progress, totalSize).start();
                    }
                    if (service.notification != null) {
                        service.notification.onProgress(service, new DownloadNotification.DownloadKey(0, url),
                                progress, totalSize);
                    }
                }
            }
        };


        try {
            if (state.last == null) {
                // state.current is fetched without the listener, before the totals are reset, so
                // its bytes never count toward progress.
                downloader.download(state.current, this.cacheDirectory);
                // build list of all files to be downloaded
                final Collection<DownloadItem> allItems = new ArrayList<>();
                allItems.addAll(state.byUrl.values());
                allItems.addAll(state.all);

                // The fetched state.current file is parsed for TOC links; only verticals whose
                // names appear there and have an entry in byVertical add their items, and names
                // with no entry are skipped.
                final List<String> verticalNames = MIBDownloadService.parseTocLinks(new File
                        (this.cacheDirectory + File.separator + state.current.getName()));
                for (final String name : verticalNames) {
                    final Collection<DownloadItem> list = state.byVertical.get(name);
                    if (list != null) {
                        allItems.addAll(list);
                    }
                }

                // calculate the total download size
                this.progress = 0;
                this.totalSize = 0;
                for (final DownloadItem item : allItems) {
                    final long itemSize = item.getSize();
                    // A single item reporting -1 makes the whole total -1 and stops the summing;
                    // for sizes 100, 200 and -1 the total is -1, while 100 and 200 give 300.
                    if (itemSize == -1) {
                        this.totalSize = -1;
                        break;
                    }
                    this.totalSize += itemSize;
                }

                // start the actual download
                for (final DownloadItem item : allItems) {
                    downloader.download(item, this.cacheDirectory, listener);
                }

                // move the temporary download directory to the output directory
                final File from = new File(this.cacheDirectory);
                final File to = new File(this.downloadDirectory);
                FileUtils.copyDirectory(from, to);
                // delete the temp directory
                FileUtils.forceDelete(from);
            } else {
                // retrieve the total size of the ZIP file
                this.progress = 0;
                // Only the ZIP's own size is counted, so progress tracks the archive download and
                // not its extraction.
                this.totalSize = state.last.getSize();

                // download the zip file
                downloader.download(state.last, this.cacheDirectory, listener);
                // now extract the zip into the cache directory
                final File downloadedZip = new File(
                        this.cacheDirectory + File.separator + state.last.getName());

                // Extraction writes into the same cache directory, after which the archive itself
                // is deleted so it is not copied to the download directory.
                ZipExtractor.extractZip(downloadedZip, this.cacheDirectory, this.service.getApplicationContext());

                FileUtils.forceDelete(downloadedZip);
                // issue.xml is read from the extracted contents, so it must sit at the root of the
                // archive.
                final List<String> verticalNames = MIBDownloadService.parseTocLinks(new File(
                        this.cacheDirectory, "issue.xml"));
                // Only subdirectories of verticals whose names appear in the toc or overlay of
                // issue.xml (whole in metadata.zip) are marked as downloaded.
                MIBDownloadService.createDownloadMarkers(new File(this.cacheDirectory, "verticals")
                        .listFiles(new FileFilter() {
                            // The filter keeps only directories under cacheDirectory/verticals
                            // whose names are in verticalNames; plain files and unlisted
                            // directories get no marker.
                            @Override
                            public boolean accept(File file) {
                                return file.isDirectory() && verticalNames.contains(file.getName());
                            }
                        }));

                // move the temporary download directory to the output directory
                final File from = new File(this.cacheDirectory);
                final File to = new File(this.downloadDirectory);
                FileUtils.copyDirectory(from, to);
                // delete the temp directory
                FileUtils.forceDelete(from);
            }
        } catch (final IOException e) {
            Logger.error(TAG, "Error pinching file", e);
            // isNetworkError decides between code 2 and code 3; a ZipException thrown during
            // extraction is an IOException and also lands here.
            this.service.notifyError(this.url, isNetworkError(e) ? 2 : 3);
            return;
        } catch (final InterruptedException e) {
            Logger.error(TAG, "Download was canceled", e);
            // Interruption from any download or extraction step is reported as code 4, and partial
            // files stay in the cache directory.
            this.service.notifyError(this.url, 4);
            return;
        } catch (final org.apache.commons.compress.archivers.ArchiveException e) {
            // An ArchiveException from ZipExtractor is reported as code 5.
            Logger.error(TAG, "Unable to extract metadata.zip", e);
            this.service.notifyError(this.url, 5);
            return;
        }

        // Reached only when every step above succeeded; each failure path returns right after
        // notifying.
        this.service.notifyComplete(this.url);
    }
}
