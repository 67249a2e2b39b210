package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;

/**
 * Cache more aggressive layer. Files in this cache will be deleted if they are older then a predetermined cache
 * timespan and the device is able to connect to a network at the same time.
 */
public class NetworkAwareDiskCache extends com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache {

    private static final String TAG = NetworkAwareDiskCache.class.getSimpleName();

    private final long maxAge;

    private final Context appContext;

    @SuppressWarnings("unused")
    public NetworkAwareDiskCache(Context context, File cacheDir, int cacheMaxFileCount, long maxAge) throws IOException {
        // The given cacheMaxFileCount and maxAge are used as passed by the caller.
        this(context, cacheDir, new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator(), cacheMaxFileCount, maxAge);
    }

    private NetworkAwareDiskCache(Context context, File cacheDir, com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator fileNameGenerator, int cacheMaxFileCount, long maxAge) throws IOException {
        super(cacheDir, fileNameGenerator, cacheMaxFileCount);
        this.maxAge = maxAge;
        appContext = context.getApplicationContext();
    }

    @Override
    public final File get(String key) {
        File cachedImage = super.get(key);

        if (cachedImage != null && cachedImage.exists()) {
            long now = System.currentTimeMillis();
            long lastModified = cachedImage.lastModified();
            // Strictly greater, so a file exactly maxAge old still counts as fresh.
            boolean expired = now - lastModified > maxAge;

            boolean networkAvailable = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This is null when there is no default network, which counts as offline.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                networkAvailable = true;
            }
            if (networkAvailable && expired && !cachedImage.delete()) {
                Logger.info(TAG, "Unable to delete old cache file: " + cachedImage.toString());
            }
        }
        return cachedImage;
    }
}
