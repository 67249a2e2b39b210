/*
 * Zips every regular file under a source directory into one archive on an AsyncTask background
 * thread and reports progress through EventBus as CompressEvent objects. The nested task counts
 * files first so the start event carries a total, then walks the tree depth-first, writing one
 * entry per file and posting an event after each child. onPostExecute may show a notification and
 * posts the final event; onCancelled removes an unfinished archive. The task reads the owner's
 * sourceDir, mibPath and notification settings through its owner field.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.alvavex.svenbenny.mibkit.events.CompressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compressor {

	private final static String TAG = Compressor.class.getSimpleName();
	private static int notificationCounter;

	private String sourceDir;
	private String mibPath;

	private Context context;
	private Class<? extends CompressEvent> eventClass = CompressEvent.class;
	private CompressTask task;
	private boolean showNotification = false;
	private Notification notification;

	public Compressor(Context context) {
		this.context = context.getApplicationContext();
	}

	protected final CompressEvent createEvent() {
		try {
			return eventClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final boolean isRunning() {
		// Only the RUNNING status counts, so no task, a pending task or a finished one all report
		// false.
		return (task == null) ? false : task.getStatus() == AsyncTask.Status.RUNNING;
	}

	public final void cancel() {
		if (task != null) {
			// Cancelling sets the flag that compress checks before each child; the loop then
			// closes the archive and returns false.
			task.cancel(true);
		}
	}

	private static final class CompressTask extends AsyncTask<String, Integer, Boolean> {

		Compressor owner;

		private WeakReference<Context> contextRef;

		@Override
		protected final Boolean doInBackground(String... params) {
			return compress(params);
		}

		@Override
		protected final void onCancelled(Boolean result) {
			// A false result means the archive was not completed, so the partly written file at
			// the owner's mibPath is removed.
			if (!result) {
				// Delete the MIB file
				File mibLocation = new File(owner.mibPath);
				if (mibLocation.exists() && mibLocation.isFile()) {
					mibLocation.delete();
				}
			}
		}

		@Override
		protected final void onPostExecute(Boolean result) {

			if (owner.showNotification && result) {
				Context context = contextRef.get();
				if (context != null) {
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.notify(notificationCounter++, owner.notification);
				}
			}

			CompressEvent event = owner.createEvent();
			event.mSourceDir = owner.sourceDir;
			event.mMIBPath = owner.mibPath;
			event.isDone = true;
			event.result = result;

			// Progress events carry uncompressed bytes read, but the final event reports the size
			// of the finished archive on disk.
			event.mProcessedBytes = new File(owner.mibPath).length();

			EventBus.getDefault().post(event);
		}

		private Boolean compress(String... params) {

			String sourceDir = params[0];
			String targetPath = params[1];

			boolean hasError = false;

			// Queue of directories to visit, starting with the source folder
			File root = new File(sourceDir);
			Deque<File> directories = new LinkedList<File>();
			directories.push(root);

			// Create zip file output stream
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(targetPath);
			} catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return false;
            }

			// Walks the tree a separate time before zipping; only regular files are counted, so
			// the total matches the entries written.
			int numFiles = countFiles(root);
			int processFiles = 0;
			int processedBytes = 0;

			CompressEvent event = owner.createEvent();
			event.isStarted = true;
			event.mNumOfEntries = numFiles;
			event.mSourceDir = sourceDir;
            EventBus.getDefault().post(event);

			ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(stream));

			try {

				event = owner.createEvent();
				event.mNumOfEntries = numFiles;
				event.mSourceDir = sourceDir;
				// Process directory queue
				while (!directories.isEmpty()) {
					File[] children = directories.pop().listFiles();
					if (children != null) {
						for (File child : children) {

							if (isCancelled()) {
								zipStream.close();
								return false;
							}

							// Entry names are paths relative to sourceDir: with sourceDir
							// /data/issue, the file /data/issue/img/a.png becomes /img/a.png,
							// keeping the leading separator.
							String entryName = child.getPath().substring(sourceDir.length());
							if (child.isDirectory()) {
								// Push and pop make the deque a stack, so subfolders are visited
								// depth-first; directories get no entry of their own.
								directories.push(child);
							} else {
								// Add zip entry to output stream
								Logger.debug(TAG, "adding child: " + entryName);
								zipStream.putNextEntry(new ZipEntry(entryName));

								// Transfer bytes from the file to the ZIP file
								int byteCount = copyStream(child, zipStream);

								processedBytes += byteCount;
								// Complete the entry
								zipStream.closeEntry();
							}

							// The same event object is updated and posted for every child.
							// Directories leave the count unchanged; for a file the post-increment
							// posts the count before it, so the first file reports 0 and the
							// second 1.
							event.mProgress = child.isDirectory() ? processFiles : processFiles++;
							event.mProcessedBytes = processedBytes;
							EventBus.getDefault().post(event);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failed entry ends the walk, but the archive is still closed below and the
				// result becomes false.
				hasError = true;
			}
			// Complete the ZIP file
			try {
				zipStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				hasError = true;
			}
			return !hasError;
		}

		/**
		 * Copies in 1 KB chunks and returns the uncompressed byte count; the source file is closed
		 * even if a write fails, while the target stays open for the next entry.
		 */
		private static int copyStream(File fileSource, OutputStream stream) throws IOException {
			BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(fileSource));

			byte[] buffer = new byte[1024];
			int byteCount = 0;

			try {
				int result;
				while ((result = fileStream.read(buffer)) != -1) {
					stream.write(buffer, 0, result);
					byteCount += result;
				}
			} finally {
				fileStream.close();
			}
			return byteCount;
		}

		private static int countFiles(File root) {
			Deque<File> directories = new LinkedList<File>();
			directories.push(root);
			int numFiles = 0;

			while (!directories.isEmpty()) {
				File[] children = directories.pop().listFiles();
				if (children != null) {
					for (File child : children) {
						if (child.isDirectory()) {
							directories.push(child);
						} else {
							numFiles++;
						}
					}
				}
			}

			return numFiles;
		}

	}

}
