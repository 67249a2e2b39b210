package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.d_2;
import com.nostra13.universalimageloader.core.e_2;

import java.io.File;
import java.io.IOException;

public final class RenderUtils {

	//----------------------------------------------------------
	public static FrameLayout.LayoutParams createLayoutParams(final Block blockData, final ViewportOffsets offsets) {

		if (blockData == null) {
			return null;
		}

		int width  = 0;
		int height = 0;
		int leftMargin = 0;
		int topMargin  = 0;

		if (blockData.paddingTop != 0) {

			switch (blockData.paddingTop) {

				case 1:
					leftMargin = offsets.leftOffset + blockData.marginLeft;
					width      = blockData.width - blockData.marginLeft;
					break;

				case 2:
					leftMargin = blockData.marginLeft;
					width      = blockData.width - blockData.marginLeft;
					break;

				case 3:
					leftMargin = offsets.containerHeight - offsets.leftOffset - blockData.width;
					width      = blockData.width - blockData.marginRight;
					break;
			}
		}
		else {
			width = blockData.width;
		}

		if (blockData.paddingRight != 0) {

			switch (blockData.paddingRight) {

				case 5:
					topMargin = offsets.topOffset + blockData.marginTop;
					height    = blockData.height - blockData.marginTop;
					break;

				case 6:
					topMargin = blockData.marginTop;
					height    = blockData.height - blockData.marginTop;
					break;

				case 7:
					topMargin = offsets.containerHeight - offsets.topOffset - blockData.height;
					height    = blockData.height - blockData.marginBottom;
					break;
			}
		}
		else {
			height = blockData.height;
		}

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

		params.setMargins(leftMargin, topMargin, 0, 0);

		return params;
	}

	public static int positiveHash(final String string) {
		final int hash = string.hashCode();

		if (hash < 0) {
			return -hash;
		}

		return hash;
	}

	public static float computeScale(final DisplayMetrics metrics, final IssueSize issueSize) {
		final float windowWidthInPixels = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels
				: metrics.heightPixels;
		final float windowHeightInPixels = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels
				: metrics.heightPixels;

			final float scaleX = windowWidthInPixels / issueSize.height;
			final float scaleY = windowHeightInPixels / issueSize.width;

			final float scale = scaleX < scaleY ? scaleX : scaleY;

			if (scale > 0.99f && scale < 1.01f) {
				return 1.0f;
			}

			return scale;
	}

	// universal image loader setup
	public static void initImageLoader(Context context) {

		if (!d_2.a().b()) {

			// Define cache memory size
			int cacheMemorySize = (int) (Runtime.getRuntime().maxMemory() / 10);

			// Create display options
			com.nostra13.universalimageloader.core.c_2.a_2 optionsBuilder = new com.nostra13.universalimageloader.core.c_2.a_2();
			optionsBuilder.h = true;
			optionsBuilder.q = new com.nostra13.universalimageloader.core.b.b_2(250);

			// Create image loader configuration
			e_2.a_2 config = new e_2.a_2(context);
			config.k = optionsBuilder.a();
			com.nostra13.universalimageloader.a.b.a.b_2 memoryCache = new com.nostra13.universalimageloader.a.b.a.b_2(cacheMemorySize);
			if (config.e != 0) {
				com.nostra13.universalimageloader.b.c_2.c("memoryCache() and memoryCacheSize() calls overlap each other");
			}
			config.h = memoryCache;

			// Set custom disk cache location

			String disckCacheDir;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				disckCacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/cache/img/";
			}
			else {

				disckCacheDir = context.getFilesDir() + "/cache/img/";
			}

			if (!TextUtils.isEmpty(disckCacheDir)) {

				try {

					NetworkAwareDiskCache diskCache  = new NetworkAwareDiskCache(
							context,
							new File(disckCacheDir),
							20 * 1024 * 1024, // disk cache max size 20mb
							20 * 60 * 1000L); // 20 minutes
					if (config.f > 0L || config.g > 0) {
						com.nostra13.universalimageloader.b.c_2.c("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
					}
					if (config.j != null) {
						com.nostra13.universalimageloader.b.c_2.c("diskCache() and diskCacheFileNameGenerator() calls overlap each other");
					}
					config.i = diskCache;

				} catch (IOException e) {
					Logger.logException("RenderUtils", "Unable to create MIBKitLimitedDiscCache", e);
				}
			}

			QueueProcessingType processingType = QueueProcessingType.LIFO;
			if (config.b != null || config.c != null) {
				com.nostra13.universalimageloader.b.c_2.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
			}
			config.d = processingType;

			e_2 imageLoaderConfig = config.a();
			// Initialize ImageLoader with created configuration
			d_2.a().a(imageLoaderConfig);

		}
	}

}
