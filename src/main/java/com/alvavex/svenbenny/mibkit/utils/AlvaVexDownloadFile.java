/*
 * An Activity driven by the intent extras "path" and "url", which buildArguments packs. onCreate
 * starts an AsyncTask: its background step streams the URL into the file, and its UI-thread step
 * opens the file through a chooser or shows a toast, then finishes the activity.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the PDF at "url" to "path" and opens it in a PDF viewer, then finishes.
 */
public class AlvaVexDownloadFile extends Activity {

	private static final String TAG = "AlvaVexDownloadFile";

	public static Bundle buildArguments(String localPath, String url) {
		Bundle args = new Bundle();
		args.putString("path", localPath);
		args.putString("url", url);
		return args;
	}

	/**
	 * Returns false when there is no connectivity service or no active network; otherwise it
	 * reports whether that network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// new File throws NullPointerException when the "path" extra is missing, so callers must
		// supply it.
		final File target = new File(getIntent().getStringExtra("path"));
		final String url = getIntent().getStringExtra("url");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					download(url, target);
					return true;
				} catch (IOException e) {
					// Only IOException is caught; it becomes false, so onPostExecute shows the
					// failure toast.
					Logger.error(TAG, "Unable to download " + url, e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean done) {
				if (done) {
					open(target);
				} else {
					Toast.makeText(AlvaVexDownloadFile.this, "Download failed.", Toast.LENGTH_LONG).show();
				}
				// Runs after both success and failure, so the activity closes once the task ends.
				finish();
			}
		}.execute();
	}

	private static void download(String url, File target) throws IOException {
		// Creates any missing parent folders; the result is ignored, so a folder that cannot be
		// made shows up as a FileNotFoundException from FileOutputStream, which is caught
		// upstream.
		target.getParentFile().mkdirs();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private void open(File file) {
		// From Android N, file URIs may not be handed to other apps, so a FileProvider URI under
		// the package name plus ".provider" is used; older versions pass the file URI directly.
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(this, getPackageName() + ".provider", file)
				: Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// Lets the chosen viewer read the content URI without holding file permissions itself.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(Intent.createChooser(intent, "Open File"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "Please install PDF reader.", Toast.LENGTH_LONG).show();
		}
	}
}
