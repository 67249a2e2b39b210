package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections of a download, sending the manager's user agent. Each request gets its
 * own copy through copy().
 */
public final class UrlDownloader {
    private final String userAgent;

    UrlDownloader(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * A new downloader with the same settings.
     */
    public UrlDownloader copy() {
        return new UrlDownloader(userAgent);
    }

    /**
     * Connects to uri, asking for the bytes from offset on when offset is above 0.
     */
    HttpURLConnection open(Uri uri, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        return connection;
    }
}
