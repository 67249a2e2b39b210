package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import android.content.Context;

/**
 * The download manager: a context, the downloader whose copies the requests use, and the queue
 * that runs them.
 */
public final class DownloadManager {
    public final Context context;
    public final UrlDownloader downloader;
    public final DownloadRequestQueue downloadRequestQueue;

    public DownloadManager(Context context, String userAgent) {
        this.context = context;
        this.downloader = new UrlDownloader(userAgent);
        this.downloadRequestQueue = new DownloadRequestQueue();
    }

    /**
     * Whether the manager still holds the download, running or not.
     */
    public boolean hasDownload(int downloadId) {
        return downloadRequestQueue.state(downloadId) != DownloadState.INVALID;
    }

    /**
     * Cancels the download and forgets it.
     */
    public boolean cancel(int downloadId) {
        return downloadRequestQueue.cancel(downloadId);
    }
}
