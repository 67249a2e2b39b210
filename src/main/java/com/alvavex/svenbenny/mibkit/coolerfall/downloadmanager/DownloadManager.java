package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import android.content.Context;

/**
 * The download manager: a context, the downloader whose copies the requests use, and the queue
 * that runs them.
 */
public final class DownloadManager {
    public final Context a;
    public final UrlDownloader b;
    public final DownloadRequestQueue c;

    public DownloadManager(Context context, String userAgent) {
        this.a = context;
        this.b = new UrlDownloader(userAgent);
        this.c = new DownloadRequestQueue();
    }

    /**
     * Whether the manager still holds the download, running or not.
     */
    public boolean a(int downloadId) {
        return c.state(downloadId) != DownloadState.INVALID;
    }

    /**
     * Cancels the download and forgets it.
     */
    public boolean b(int downloadId) {
        return c.cancel(downloadId);
    }
}
