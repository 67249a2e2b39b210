package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadManager;

/**
 * The app's one bundled download manager, made on first use with that caller's user agent.
 */
public final class DownloadManagerHolder {

	private static DownloadManagerHolder instance;

	public final DownloadManager downloadManager;

	private DownloadManagerHolder(String userAgent, Context context) {
		downloadManager = new DownloadManager(context.getApplicationContext(), userAgent);
	}

	public static synchronized DownloadManagerHolder getInstance(String userAgent, Context context) {
		if (instance == null) {
			instance = new DownloadManagerHolder(userAgent, context);
		}
		return instance;
	}
}
