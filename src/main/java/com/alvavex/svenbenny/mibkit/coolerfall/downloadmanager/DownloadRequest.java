package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import android.content.Context;
import android.net.Uri;

/**
 * One download request, made from its builder. The manager sets downloadId when it queues it.
 */
public final class DownloadRequest {
    public int downloadId;
    public Context context;
    public UrlDownloader downloader;
    public final Uri uri;
    final int retryTime;
    final long retryInterval;
    final String destinationFilePath;
    final Priority priority;
    final long progressInterval;
    final DownloadCallback callback;
    volatile DownloadState state = DownloadState.PENDING;
    volatile boolean cancelled;

    public DownloadRequest(Builder builder) {
        this.uri = builder.uri;
        this.retryTime = builder.retryTime;
        this.retryInterval = builder.retryInterval;
        this.destinationFilePath = builder.destinationFilePath;
        this.priority = builder.priority != null ? builder.priority : Priority.NORMAL;
        this.progressInterval = builder.progressInterval;
        this.callback = builder.callback != null ? builder.callback : new DownloadCallback() {
        };
    }

    /**
     * Settings of a request: retryTime is how many times to retry, retryInterval the wait before a
     * retry in ms, progressInterval the least time between progress reports in ms.
     */
    public static final class Builder {
        public Uri uri;
        public int retryTime;
        public long retryInterval;
        public String destinationFilePath;
        public Priority priority;
        public long progressInterval;
        public int allowedNetworkTypes;
        public DownloadCallback callback;

        public Builder() {
        }
    }
}
