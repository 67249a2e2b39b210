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
        this.uri = builder.a;
        this.retryTime = builder.b;
        this.retryInterval = builder.c;
        this.destinationFilePath = builder.e;
        this.priority = builder.f_3 != null ? builder.f_3 : Priority.NORMAL;
        this.progressInterval = builder.g;
        this.callback = builder.i != null ? builder.i : new DownloadCallback() {
        };
    }

    /**
     * Settings of a request: a the URI, b how often to retry, c the wait before a retry in ms, e
     * the file to write, f_3 the priority, g the least time between progress reports in ms, h the
     * allowed network types, i the callback.
     */
    public static final class Builder {
        public Uri a;
        public int b;
        public long c;
        public String e;
        public Priority f_3;
        public long g;
        public int h;
        public DownloadCallback i;

        public Builder() {
        }
    }
}
