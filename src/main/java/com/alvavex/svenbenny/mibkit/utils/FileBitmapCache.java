/*
 * Keeps rendered page bitmaps in one shared in-memory LRU cache keyed by File and sized to a
 * sixteenth of the heap limit. PdfPageLoader reads it through get and writes to the cache field
 * directly.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.graphics.Bitmap;

import java.io.File;

public class FileBitmapCache {

	private static final String TAG = "t";
	private static FileBitmapCache instance = null;

	android.support.v4.util.LruCache<File, Bitmap> cache;

	public static FileBitmapCache getInstance() {
		if (instance == null) {
			instance = new FileBitmapCache();
		}
		return instance;
	}

	public FileBitmapCache() {
		super();

		final int maxMemory    = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Example: a 256 MB heap limit gives 262144 KB / 16 = 16384 KB of bitmaps before the least
		// recently used ones are evicted.
		final int cacheSize    = maxMemory / 16;

		// cache size is counted in kilobytes
		cache = new android.support.v4.util.LruCache(cacheSize) {
			@Override
			protected final int sizeOf(final Object key, final Object value) {
				return ((Bitmap) value).getByteCount() / 1024;
			}
		};
	}

	public final Bitmap get(File file) {
		return cache.get(file);
	}
}
