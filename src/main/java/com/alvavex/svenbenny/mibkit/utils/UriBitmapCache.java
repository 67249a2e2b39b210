/*
 * Same LRU bitmap cache as FileBitmapCache, but keyed by URI string. PdfPageLoader uses it when
 * notFrontView is set. Each cache has its own sixteenth of the heap, so together they can hold an
 * eighth.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.graphics.Bitmap;

public class UriBitmapCache {

	private static final String TAG = "u";
	private static UriBitmapCache instance = null;

	android.support.v4.util.LruCache<String, Bitmap> cache;

	public static UriBitmapCache getInstance() {
		if (instance == null) {
			instance = new UriBitmapCache();
		}
		return instance;
	}

	public UriBitmapCache() {
		super();

		final int maxMemory    = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize    = maxMemory / 16;

		// cache size is counted in kilobytes
		cache = new android.support.v4.util.LruCache(cacheSize) {
			@Override
			protected final int sizeOf(final Object key, final Object value) {
				return ((Bitmap) value).getByteCount() / 1024;
			}
		};
	}

	public final Bitmap get(String uri) {
		return cache.get(uri);
	}
}
