/*
 * Extracts .mib and .zip archives into folders on a thread pool, one job at a time, and reports
 * progress through EventBus as DecompressEvent objects. enqueue derives a target folder when none
 * is given, refuses an archive that is running or queued, and submits an ExtractTask. Each job
 * clears the target, extracts every entry while keeping paths inside it, runs IssueAssetExtractor,
 * then checks for an expected file, deleting the folder on failure or the archive on success if
 * asked. Executor hooks record the running job in currentTask for the duplicate checks.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Decompresses MIB and zip archives on a thread pool
 */
public class Decompressor {

	private static final String TAG = Decompressor.class.getSimpleName();

	private static int notificationCounter;

	private final Context context;

	private volatile ThreadPoolExecutor executor;
	private Class<? extends DecompressEvent> eventClass = DecompressEvent.class;
	private boolean showNotification = false;
	private Notification notification;
	/**
	 * Set and cleared by the executor hooks around each job; volatile so enqueue, called on
	 * another thread, sees which job the worker is running.
	 */
	private volatile Runnable currentTask;

	public Decompressor(Context context) {

		this.context = context.getApplicationContext();

		// Keep alive time for threads
		long keepAliveTime = 5L;

		// With an unbounded queue the pool grows past its core size only when the queue is full,
		// which never happens, so one worker runs jobs one at a time in submission order.
		int nThreads = 1;
		int maxThreads = 2;
		executor = new ThreadPoolExecutor(nThreads, maxThreads, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			protected final void beforeExecute(Thread t, Runnable r) {
				currentTask = r;
			}

			@Override
			protected final void afterExecute(Runnable r, Throwable t) {
				currentTask = null;
			}
		};
		// Lets the single worker end after five idle seconds; the executor starts a new one for
		// the next job.
		executor.allowCoreThreadTimeOut(true);
	}

	public final void setEventClass(Class<? extends DecompressEvent> eventClass) {
		this.eventClass = eventClass;
	}

	protected final DecompressEvent createEvent() {
		try {
			return eventClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final boolean isBusy() {
		// True while a job runs or any job waits in the queue.
		return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
	}

	public final void cancelAll() {
		if (!executor.isShutdown()) {
			EventBus bus = EventBus.getDefault();
			// shutdownNow interrupts the running task and returns the tasks that never started.
			// Each of those gets a result=false event. After this the executor accepts nothing, so
			// a later enqueue returns false.
			List<Runnable> queue = executor.shutdownNow();
			for (Runnable runnable : queue) {
				// The cast holds because enqueue submits only ExtractTask objects.
				ExtractTask task = (ExtractTask) runnable;
				// report result of decompression
				DecompressEvent event = createEvent();
				event.result = false;
				event.mMIBPath = task.mibPath;
				// The source type is the file extension, for example mib for /x/a.mib.
				event.mSourceType = FilenameUtils.getExtension(task.mibPath);
				bus.post(event);
			}
		}
	}

	public final boolean isShutdown() {
		return executor.isShutdown();
	}

	public final boolean enqueue(String mibPath, String decompressPath) {
		return enqueue(mibPath, decompressPath, true, true);
	}

	public final boolean enqueue(String mibPath, String decompressPath, boolean deleteArchive, boolean sendEvents) {
		if (mibPath == null) {
			return false;
		}

		// If there is no extract path generate it from MibPath
		if (decompressPath == null) {
			// The target comes from the archive path: /sdcard/issues/issue42-1.mib is cut at the
			// last dash to /sdcard/issues/issue42, while /sdcard/issues/issue42.mib loses its last
			// four characters, giving the same folder. Only the file name is checked for a dash,
			// so a dash in a parent folder alone leads to the second rule.
			String mibFilename = mibPath.substring(mibPath.lastIndexOf(File.separator) + 1);
			if(mibFilename.contains("-")) {
				decompressPath = mibPath.substring(0, mibPath.lastIndexOf("-"));
			} else {
				decompressPath = mibPath.substring(0, mibPath.length() - 4);
			}
		}

		// Returns false for the archive the worker is extracting now; the loop below does the same
		// for one still waiting in the queue.
		if (currentTask != null && ExtractTask.class.isInstance(currentTask) && ((ExtractTask) currentTask).mibPath.equals(mibPath)) {
			// Task is already being processed
			return false;
		}

		BlockingQueue<Runnable> queue = executor.getQueue();
		if (!queue.isEmpty()) {
			for (Runnable runnable : queue) {
				ExtractTask task = (ExtractTask) runnable;
				if (task.mibPath.equals(mibPath)) {
					// Task is already enqueued
					return false;
				}
			}
		}

		try {
			// The executor rejects the job only after cancelAll; it then never runs and no event
			// is posted for it.
			executor.execute(new ExtractTask(context, mibPath, decompressPath, deleteArchive, sendEvents));
		} catch (RejectedExecutionException e) {
			// cancelAll has shut the executor down
			return false;
		}
		return true;
	}

	private class ExtractTask implements Runnable {

		private String mibPath;
		private String decompressPath;
		private boolean deleteArchive;
		private boolean sendEvents;
		private final WeakReference<Context> contextRef;

		public ExtractTask(Context context, String mibPath, String extractPath, boolean deleteArchive, boolean sendEvents) {
			this.contextRef = new WeakReference<Context>(context);
			this.mibPath = mibPath;
			this.decompressPath = extractPath;
			this.deleteArchive = deleteArchive;
			this.sendEvents = sendEvents;
		}

		/**
		 * Resolves the entry against the target folder and refuses it when its canonical path
		 * lands outside, as an entry named ../x would. The separator is appended to the prefix so
		 * a sibling such as /data/issue2 does not pass as inside /data/issue.
		 */
		private File resolveEntry(File baseDir, ZipEntry entry) throws IOException {
			File target = new File(baseDir, entry.getName());
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
				throw new IOException("Entry is outside of the target directory: " + entry.getName());
			}
			return target;
		}

		@Override
		public void run() {

			boolean result = false;

			ZipFile mib = null;
			try {
				// An earlier extraction in the same folder is removed first, so no stale files mix
				// with the new ones.
				FileUtils.deleteQuietly(new File(decompressPath));
				mib = new ZipFile(mibPath);
				// Entries are listed up front so the start event and every progress event carry
				// the total.
				List<? extends ZipEntry> zipEntries = Collections.list(mib.entries());

				if (sendEvents) {
					DecompressEvent event = createEvent();
					event.isStarted = true;
					event.mNumOfEntries = zipEntries.size();
					event.mMIBPath = mibPath;
					event.mDecompressPath = decompressPath;
					event.mSourceType = FilenameUtils.getExtension(this.mibPath);
					EventBus.getDefault().post(event);
				}

				int i = 0;
				for (ZipEntry entry : zipEntries) {

					// cancelAll's shutdownNow interrupts the worker; this check between entries
					// removes partial output and throws, which the catch below turns into a false
					// result.
					if(Thread.currentThread().isInterrupted()) {
						FileUtils.deleteQuietly(new File(decompressPath));
						throw new IllegalThreadStateException("Thread was interrupted");
					}

					File baseDir = new File(decompressPath);

					if (entry.isDirectory()) {
						File dirs = resolveEntry(baseDir, entry);
						FileUtils.forceMkdir(dirs);
					} else {
						File dest = resolveEntry(baseDir, entry);
						FileUtils.forceMkdir(dest.getParentFile());
						Logger.debug(TAG, "Extracting: " + entry);
						BufferedInputStream is = new BufferedInputStream(mib.getInputStream(entry));
						BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(dest));

						try {
							// Copy the entry data
							IOUtils.copy(is, os);
						} finally {
							// From API 19 close errors are swallowed; below it a failing close
							// propagates and fails the whole job.
							if (Build.VERSION.SDK_INT >= 19) {
								IOUtils.closeQuietly(is);
								IOUtils.closeQuietly(os);
							} else {
								is.close();
								os.close();
							}
						}

					}

					if (sendEvents) {
						DecompressEvent event = createEvent();
						event.mNumOfEntries = zipEntries.size();
						event.mMIBPath = mibPath;
						event.mDecompressPath = decompressPath;
						// Progress runs from 1 to the number of entries, so the last progress
						// event equals mNumOfEntries.
						event.mProgress = ++i;
						event.mSourceType = FilenameUtils.getExtension(this.mibPath);
						EventBus.getDefault().post(event);
					}

				}

				// Search texts are extracted once, after the last entry.
				IssueAssetExtractor.processIssue(contextRef.get(), decompressPath);
				// Reached only when every entry and the asset processing finished without an
				// exception.
				result = true;

			} catch (Exception e) {
				// Any exception, including an entry outside the folder or an interruption, is
				// logged and leaves result false.
				Logger.error(TAG, "Error while extracting file " + mib, e);
			} finally {
				if (mib != null) {
					if (Build.VERSION.SDK_INT >= 19) {
						IOUtils.closeQuietly(mib);
					} else {
						try {
							mib.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Check that the expected entry file was extracted
			if (result && FilenameUtils.getExtension(mibPath).equals("mib")) {
				File mibFile = new File(decompressPath + File.separator + "issue.xml");
				result = mibFile.exists();
			} else if (result && FilenameUtils.getExtension(mibPath).equals("zip")) {
				File mibFile = new File(decompressPath + File.separator + "index.html");
				result = mibFile.exists();
			}
			// On failure the extracted folder is removed; the archive is deleted only after
			// success and only when requested.
			if(!result) {
					FileUtils.deleteQuietly(new File(decompressPath));
			} else if (deleteArchive) {
				// remove MIB file
				File archFile = new File(mibPath);
				if(!archFile.delete()) {
					Logger.warn(TAG,"unable to delete mib file: " + archFile.toString());
				}
			}

			//Show notification, after everything was done
			if (showNotification && result) {
				Context context = contextRef.get();
				if (context != null) {
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.notify(notificationCounter++, notification);
				}
			}

			// The done event is posted for success and failure alike, carrying the final result.
			if (sendEvents) {
				// report result of decompression
				DecompressEvent event = createEvent();
				event.mMIBPath = mibPath;
				event.mDecompressPath = decompressPath;
				event.result = result;
				event.isDone = true;
				event.mSourceType = FilenameUtils.getExtension(this.mibPath);
				EventBus.getDefault().post(event);

			}

		}

	}

}
