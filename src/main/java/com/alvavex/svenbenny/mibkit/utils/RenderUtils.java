/*
 * Static helpers for layout and image loading. They turn a Block's size, pinning and margins into
 * FrameLayout params relative to viewport offsets. They also give a non-negative string hash,
 * compute a scale that fits an issue on the display, and set up Universal Image Loader once with a
 * memory cache and a network-aware disk cache.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.IOException;

public final class RenderUtils {

	//----------------------------------------------------------
	public static FrameLayout.LayoutParams createLayoutParams(final Block blockData, final ViewportOffsets offsets) {

		// offsets is read only for pinTo 1 or 3 and verticalPinTo 5 or 7, so it may be null
		// otherwise.
		if (blockData == null) {
			return null;
		}

		int width  = 0;
		int height = 0;
		int leftMargin = 0;
		int topMargin  = 0;

		// Only the values 1, 2 and 3 are handled. Any other nonzero value leaves width and left
		// margin at 0.
		if (blockData.pinTo != 0) {

			switch (blockData.pinTo) {

				case 1:
					leftMargin = offsets.leftOffset + blockData.marginLeft;
					width      = blockData.width - blockData.marginLeft;
					break;

				case 2:
					leftMargin = blockData.marginLeft;
					width      = blockData.width - blockData.marginLeft;
					break;

				case 3:
					// Example: containerWidth 1000, leftOffset 50 and block width 200 give a left
					// margin of 750 and, with marginRight 10, a width of 190.
					leftMargin = offsets.containerWidth - offsets.leftOffset - blockData.width;
					width      = blockData.width - blockData.marginRight;
					break;
			}
		}
		else {
			width = blockData.width;
		}

		// Only the values 5, 6 and 7 are handled. Any other nonzero value leaves height and top
		// margin at 0.
		if (blockData.verticalPinTo != 0) {

			switch (blockData.verticalPinTo) {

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

		// Right and bottom margins are always 0; right and bottom pinning are expressed through
		// the left and top margins.
		params.setMargins(leftMargin, topMargin, 0, 0);

		return params;
	}

	public static int positiveHash(final String string) {
		// For example, a hashCode of -5 returns 5.
		final int hash = string.hashCode();

		if (hash < 0) {
			return -hash;
		}

		return hash;
	}

	public static float computeScale(final DisplayMetrics metrics, final IssueSize issueSize) {
		// Taking the short and long sides makes the result the same in portrait and landscape.
		final float windowWidthInPixels = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels
				: metrics.heightPixels;
		final float windowHeightInPixels = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels
				: metrics.heightPixels;

			// The short side is divided by the issue height and the long side by the issue width,
			// and the smaller ratio wins so both fit. Example: 1080x1920 pixels with a 2048x1536
			// issue gives 1080/1536 ≈ 0.703 against 1920/2048 = 0.9375, so 0.703.
			final float scaleX = windowWidthInPixels / issueSize.height;
			final float scaleY = windowHeightInPixels / issueSize.width;

			final float scale = scaleX < scaleY ? scaleX : scaleY;

			// Scales within 1% of 1 snap to exactly 1.0.
			if (scale > 0.99f && scale < 1.01f) {
				return 1.0f;
			}

			return scale;
	}

	// universal image loader setup
	public static void initImageLoader(Context context) {

		// Only the first call configures the loader; later calls do nothing.
		if (!ImageLoader.getInstance().isInited()) {

			// Define cache memory size
			int cacheMemorySize = (int) (Runtime.getRuntime().maxMemory() / 10);

			// Create display options
			DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
			optionsBuilder.cacheInMemory(true);
			optionsBuilder.displayer(new FadeInBitmapDisplayer(250));

			// Create image loader configuration
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
			config.defaultDisplayImageOptions(optionsBuilder.build());
			// The size is a tenth of the heap limit in bytes; for example, 256 MB gives about 25.6
			// MB.
			LruMemoryCache memoryCache = new LruMemoryCache(cacheMemorySize);
			config.memoryCache(memoryCache);

			// Set custom disk cache location

			String disckCacheDir;
			// With external storage mounted, images go under the app's external downloads
			// directory; otherwise they go under internal files. Both paths end in /cache/img/.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				disckCacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/cache/img/";
			}
			else {

				disckCacheDir = context.getFilesDir() + "/cache/img/";
			}

			if (!TextUtils.isEmpty(disckCacheDir)) {

				try {

					// If this throws IOException, the configuration is built without this disk
					// cache.
					NetworkAwareDiskCache diskCache  = new NetworkAwareDiskCache(
							context,
							new File(disckCacheDir),
							20 * 1024 * 1024, // disk cache max size 20mb
							20 * 60 * 1000L); // 20 minutes
					config.diskCache(diskCache);

				} catch (IOException e) {
					Logger.logException("RenderUtils", "Unable to create MIBKitLimitedDiscCache", e);
				}
			}

			// LIFO makes the most recently queued image requests load first.
			QueueProcessingType processingType = QueueProcessingType.LIFO;
			config.tasksProcessingOrder(processingType);

			ImageLoaderConfiguration imageLoaderConfig = config.build();
			// Initialize ImageLoader with created configuration
			ImageLoader.getInstance().init(imageLoaderConfig);

		}
	}

}
