/*
 * Shows one PDF page as a bitmap in an ImageView. load first checks a cache: UriBitmapCache by uri
 * when notFrontView is set, FileBitmapCache by file otherwise. A hit is handed to Glide. On a miss
 * it starts a PdfRenderTask, which renders the block's page at the loader's width and height in
 * the background. The task stores the result in the same cache that was checked and shows it if
 * the view still expects it. The ImageView holds an AsyncRenderDrawable that points weakly at its
 * current task, which lets loads cancel or reuse tasks.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.model.PdfBlock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PdfPageLoader {

	private static final String TAG = "s";

	private Context  context;
	private PdfBlock block;
	private int      width  = 0;
	private int      height = 0;

	private Bitmap bitmap;

	public PdfPageLoader(int width, int height, Context context, PdfBlock block) {
		this.context = context;
		this.width   = width;
		this.height  = height;
		this.block   = block;
	}

	public final void load(File file, ImageView imageView, ImageView progressView, String uri, boolean notFrontView) {

		Bitmap finalBitmap;
		if (notFrontView) {
			finalBitmap = UriBitmapCache.getInstance().get(uri);
		}
		else {
			finalBitmap = FileBitmapCache.getInstance().get(file);
		}

		if (finalBitmap != null) {

			// The progress view is hidden only when a bitmap is about to be shown.
			progressView.setVisibility(View.GONE);

			// All set, load from cache file
			com.bumptech.glide.Glide.with(context)
					.load(finalBitmap)
					.apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(false))
					.thumbnail(0.25f)
					.into(imageView);
		}
		else {

			// If there is already a task in progress, cancel it
			PdfRenderTask renderTask = findTask(imageView);
			// A running task for the same file is reused; one for a different or null file is
			// cancelled. Reuse compares the file only, not the uri.
			boolean create = true;
			if (renderTask != null) {
				File isLoadingFile = renderTask.file;
				// If same file as requested, use  that
				if (isLoadingFile == null || !isLoadingFile.equals(file)) {
					renderTask.cancel(true);
				}
				else {
					create = false;
				}
			}

			// Start loader task
			if (create) {
				renderTask = new PdfRenderTask(file, imageView, progressView, uri, notFrontView);
				// The placeholder is set before execute, so findTask in later loads and in
				// onPostExecute can see this task.
				imageView.setImageDrawable(new AsyncRenderDrawable(renderTask));
				// The array is empty because the task works from its own fields.
				renderTask.execute(new File[0]);
			}
		}

	}

	/**
	 * Returns null when the view is null, when its drawable is not a placeholder, or when the task
	 * has been garbage collected.
	 */
	private static PdfRenderTask findTask(ImageView imageView) {
		if (imageView != null) {
			// Get current task
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncRenderDrawable) {
				AsyncRenderDrawable asyncDrawable = (AsyncRenderDrawable) drawable;
				return asyncDrawable.taskRef.get();
			}
		}
		return null;
	}

	public final class PdfRenderTask extends AsyncTask<File, Integer, Bitmap> {
		private final WeakReference<ImageView> viewRef;
		public File file       = null;
		public ImageView target = null;
		private boolean cachedByUri = false;
		private String uri = null;

		public PdfRenderTask(File file, ImageView imageView, ImageView progressView, String uri, boolean notFrontView) {
			this.file = file;
			viewRef = new WeakReference<>(imageView);
			target = progressView;
			cachedByUri = notFrontView;
			this.uri = uri;
		}

		@Override
		protected final Bitmap doInBackground(File... params) {
			return render();
		}

		@Override
		protected final void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);

			// Results from cancelled tasks are dropped, even though render may already have cached
			// them.
			if (isCancelled() || bitmap == null) {
				bitmap = null;
			}

			ImageView imageView = viewRef.get();
			// Views are recycled, so the result is shown only if the view's placeholder still
			// points at this task.
			PdfRenderTask renderTask = findTask(imageView);
			// Only set the image if we're still loading the same item and bitmap is valid
			if (this != renderTask || imageView == null) {
				imageView = null;
			}

			if (bitmap != null && imageView != null) {

				target.setVisibility(View.GONE);

				// Setting the result bitmap
				com.bumptech.glide.Glide.with(context)
					.load(bitmap)
					.apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(false))
					.thumbnail(0.25f)
					.into(imageView);
			}
		}

		private Bitmap render() {

			Bitmap bitmap = null;

			try {

				// Below Lollipop nothing is rendered and the method returns null, because
				// PdfRenderer needs API 21.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

					ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

					PdfRenderer mRenderer = null;

					PdfRenderer.Page page = null;

					try {
						mRenderer = new PdfRenderer(pfd);

						// page numbers are 1-based, 0 also renders the first page
						if (block.pageNumber == 0) {
							// For example, pageNumber 3 opens index 2.
							page = mRenderer.openPage(0);
						}
						else {
							page = mRenderer.openPage(block.pageNumber - 1);
						}

						// The bitmap uses the loader's fixed size. With null clip and transform,
						// the page is scaled to fill the whole bitmap.
						bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

						page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					} finally {
						if (page != null) {
							page.close();
						}
						// Closing the renderer also closes its descriptor, so pfd is closed
						// directly only when the renderer was never created.
						if (mRenderer != null) {
							mRenderer.close();
						} else {
							pfd.close();
						}
					}
				}

			} catch (FileNotFoundException fe) {

				// Each failure below is logged and does not propagate. The method then returns
				// whatever bitmap exists at that point.
				Logger.warn(TAG, fe.getMessage());

			} catch (IOException ie) {

				Logger.warn(TAG, ie.getMessage());

			} catch (OutOfMemoryError oe) {

				Logger.warn(TAG, oe.getMessage());

			} catch (IllegalStateException ise) {

				Logger.warn(TAG, ise.getMessage());

			} catch (IllegalArgumentException iae) {

				Logger.warn(TAG, iae.getMessage());
			}


			// Caching happens on the background thread and never replaces an entry that is already
			// present for the key.
			if (bitmap != null) {
				if (cachedByUri) {
					UriBitmapCache uriCache = UriBitmapCache.getInstance();
					if (uriCache.get(uri) == null) {
						uriCache.cache.put(uri, bitmap);
					}
				}
				else {
					FileBitmapCache fileCache = FileBitmapCache.getInstance();
					if (fileCache.get(file) == null) {
						fileCache.cache.put(file, bitmap);
					}
				}
			}

			return bitmap;
		}
	}

	static final class AsyncRenderDrawable extends BitmapDrawable {

		final WeakReference<PdfRenderTask> taskRef;

		public AsyncRenderDrawable(PdfRenderTask renderTask) {
			taskRef = new WeakReference<>(renderTask);
		}
	}
}
