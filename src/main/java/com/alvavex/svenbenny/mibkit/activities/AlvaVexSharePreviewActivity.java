/*
 * Shows a preview of one local file, picked by the MIME type guessed from its name. A PDF opens in
 * a WebView running a bundled pdf.js viewer, an image loads through Glide, audio plays in a
 * MediaPlayer with play, pause and a seek bar, and video plays in a VideoView; any other type
 * shows a no-preview message. onCreate takes exactly one of these branches and sets the matching
 * is-flag, which the share menu, state saving and restoring read later to act on the same media.
 * The audio progress Runnable, play and pause share the handler and mediaPlayer, and onDestroy
 * stops the Runnable and releases the player.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Activity to give a preview about the shared content to the user
 */
public class AlvaVexSharePreviewActivity extends Activity {
  private static final String TAG = AlvaVexSharePreviewActivity.class.getSimpleName();
  String title = "Preview";
  private Uri fileUri;
  /**
   * sharingUrl stays null unless the launching extras carry one. When it is set, the PDF share
   * action sends this link as text and leaving by back or home removes the file's directory.
   */
  private String sharingUrl, fileName;
  private RelativeLayout pdfViewer;
  private LinearLayout audioViewer;
  private FrameLayout videoViewer;
  private RelativeLayout imageViewer;

  public TextView audioName, audioDuration, noPreviewText;
  MediaPlayer mediaPlayer;
  SeekBar seekBar;
  ImageButton playButton, pauseButton;
  VideoView videoView;
  ProgressDialog loadingDialog;
  /**
   * Set in onCreate by the first MIME test that matches, so at most one of them is true. All four
   * false means no preview was possible.
   */
  boolean isAudio, isPdf, isVideo, isImage;
  private WebView pdfWebView;
  private File file;
  private ImageView imageView;
  private MediaController mediaController;
  /**
   * Playback position and total length of the audio in milliseconds, the same unit the seek bar
   * counts in.
   */
  private double currentPosition = 0.0;
  double duration = 0.0;
  private int pendingDelay = 2000;
  private int updateDelay = 2000;
  /**
   * Created on the main thread, so it is bound to the main looper and progressUpdater runs where
   * it may touch views.
   */
  private Handler handler = new Handler();
  /**
   * Reschedules itself every 100 ms until pause or onDestroy removes it. Remaining time is shown
   * as whole minutes plus leftover seconds: with 130500 ms left, minutes are 2 and seconds are 130
   * - 120 = 10, giving "2 min, 10 sec".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      currentPosition = mediaPlayer.getCurrentPosition();
      seekBar.setProgress((int) currentPosition);
      double remainingTime = duration - currentPosition;
      audioDuration.setText(String.format("%d min, %d sec",
          TimeUnit.MILLISECONDS.toMinutes((long) remainingTime),
          TimeUnit.MILLISECONDS.toSeconds((long) remainingTime) -
              TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) remainingTime))
      ));
      handler.postDelayed(this, 100);
    }
  };

  /**
   * onCreate reads these two keys from the launching intent's extras, so this Bundle has to be
   * attached to that Intent. A null sharingUrl marks a file that is only previewed and not shared
   * by link.
   */
  public static Bundle createArguments(String filePath, String sharingUrl) {
    Bundle tocArguments = new Bundle();
    tocArguments.putString("mFilePath", filePath);
    tocArguments.putString("mSharingUrl", sharingUrl);

    return tocArguments;
  }

  /**
   * Position in milliseconds last read back from saved state.
   */
  int mediaPosition = 0;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(android.R.style.Theme_DeviceDefault);
    setFinishOnTouchOutside(true);
    setContentView(AppResources.Layouts.share_preview_activity);

    // The extras must exist and hold mFilePath, since the path is used below without a null check.
    Bundle extras = getIntent().getExtras();
    String filePath = extras.getString("mFilePath");
    String url = extras.getString("mSharingUrl");
    // Keeps the text after the last slash, e.g. "/a/b/c.pdf" gives "c.pdf". With no slash,
    // lastIndexOf returns -1 and the whole path is kept.
    fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
    setTitle(title);

    if (url != null) {
      this.sharingUrl = url;
    }

    file = new File(filePath);
    fileUri = Uri.fromFile(file);

    pdfViewer = (RelativeLayout) findViewById(AppResources.Ids.pdf_viewer);
    audioViewer = (LinearLayout) findViewById(AppResources.Ids.audio_viewer);
    videoViewer = (FrameLayout) findViewById(AppResources.Ids.video_viewer);
    imageViewer = (RelativeLayout) findViewById(AppResources.Ids.image_viewer);
    noPreviewText = (TextView) findViewById(AppResources.Ids.no_preview_txt);

    // The type comes from the name's extension alone, not from the content. It is null for unknown
    // extensions, which then fall through every test to the no-preview branch.
    String mimetype = URLConnection.guessContentTypeFromName(filePath);
    isPdf = mimetype != null && mimetype.endsWith("pdf");

    if (isPdf) {
      pdfWebView = (WebView) findViewById(AppResources.Ids.pdf_viewer_webView);

      // Initialize webView by setting various properties
      WebSettings webSettings = pdfWebView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setAllowFileAccess(true);
      webSettings.setBuiltInZoomControls(true);
      webSettings.setSupportZoom(false);
      webSettings.setPluginState(WebSettings.PluginState.ON);
      webSettings.setDomStorageEnabled(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
      }

      // Opens the pdf.js viewer from the app's assets and hands it the file path as its file
      // parameter. Encoding keeps the slashes, so "/x/a b.pdf" becomes "/x/a%20b.pdf".
      pdfWebView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" + Uri.encode(file.getAbsolutePath(), "/"));
    } else {
      mimetype = URLConnection.guessContentTypeFromName(filePath);
      isImage = mimetype != null && mimetype.startsWith("image");
      if (isImage) {
        imageView = (ImageView) findViewById(AppResources.Ids.image_preview);
        imageViewer.setVisibility(View.VISIBLE);
        videoViewer.setVisibility(View.GONE);
        audioViewer.setVisibility(View.GONE);
        pdfViewer.setVisibility(View.GONE);
        // Glide loads and decodes the image asynchronously and then sets it into imageView. The
        // listener only sees the outcome.
        RequestBuilder<android.graphics.drawable.Drawable> request = Glide.with(this).load(fileUri);
        request.listener(new SharePreviewGlideListener(this));
        request.into(imageView);
      } else {
        mimetype = URLConnection.guessContentTypeFromName(filePath);
        isAudio = mimetype != null && mimetype.startsWith("audio");
        if (isAudio) {
          imageViewer.setVisibility(View.GONE);
          videoViewer.setVisibility(View.GONE);
          pdfViewer.setVisibility(View.GONE);
          audioViewer.setVisibility(View.VISIBLE);
          audioName = (TextView) findViewById(AppResources.Ids.audio_name);
          // Audio branch: the player, buttons and seek bar set up here are what play, pause, the
          // seek listener and the state methods rely on.
          mediaPlayer = new MediaPlayer();
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          try {
            mediaPlayer.setDataSource(getApplicationContext(), fileUri);
            // prepare blocks until the player is ready, so a large file delays the first display
            // of the activity.
            mediaPlayer.prepare(); // might take long! (for buffering, etc)
          } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            audioViewer.setVisibility(View.GONE);
            noPreviewText.setVisibility(View.VISIBLE);
            return;
          }
          duration = (double) mediaPlayer.getDuration();
          audioDuration = (TextView) findViewById(AppResources.Ids.audio_duration);
          seekBar = (SeekBar) findViewById(AppResources.Ids.seekBar);
          playButton = (ImageButton) findViewById(AppResources.Ids.media_play);
          pauseButton = (ImageButton) findViewById(AppResources.Ids.media_pause);
          playButton.setOnClickListener(new SharePreviewPrimaryClickListener(this));
          pauseButton.setOnClickListener(new SharePreviewSecondaryClickListener(this));
          seekBar = (SeekBar) findViewById(AppResources.Ids.seekBar);
          audioName.setText(file.getName());
          // The seek bar counts milliseconds, so its progress maps directly to seekTo and
          // getCurrentPosition.
          seekBar.setMax((int) duration);
          seekBar.setClickable(false);
          seekBar.setOnSeekBarChangeListener(new SharePreviewSeekBarListener(this));
          mediaPlayer.setOnCompletionListener(new SharePreviewCompletionListener(this));
          // The loop runs before playback starts, so the remaining time first shows the full
          // length.
          handler.postDelayed(progressUpdater, 100);
        } else {
          mimetype = URLConnection.guessContentTypeFromName(filePath);
          isVideo = mimetype != null && mimetype.startsWith("video");
          if (isVideo) {
            if (mediaController == null) {
              mediaController = new MediaController(this);
            }
            imageViewer.setVisibility(View.GONE);
            videoViewer.setVisibility(View.VISIBLE);
            audioViewer.setVisibility(View.GONE);
            pdfViewer.setVisibility(View.GONE);
            videoView = (VideoView) findViewById(AppResources.Ids.video_view);
            // Shown while the video loads, and the user can cancel it.
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Loading...");
            loadingDialog.setCancelable(true);
            loadingDialog.show();
            try {
              videoView.setMediaController(mediaController);
              videoView.setVideoURI(Uri.fromFile(file));
            } catch (Exception e) {
              Logger.error("Error", e.getMessage());
              e.printStackTrace();
            }

            videoView.requestFocus();

            // The prepared listener receives this activity.
            videoView.setOnPreparedListener(new SharePreviewPreparedListener(this));
          } else {
            pdfViewer.setVisibility(View.GONE);
            // Unknown or unsupported type: only the no-preview message is shown.
            noPreviewText.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  @Override protected void onStart() {
    super.onStart();
  }

  @Override public void onPause() {
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Removes pending updater runs before releasing the player, because each run reads
    // getCurrentPosition from it.
    handler.removeCallbacks(progressUpdater);
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    // Only files that came with a sharing link are treated as temporary, and their whole directory
    // is targeted.
    if (sharingUrl != null) {
      // getFullPath keeps the trailing separator, e.g. "/c/share/doc.pdf" gives "/c/share/".
      String path = FilenameUtils.getFullPath(fileUri.getPath());
      File file = new File(path);

      if (file.exists()) {
        if (file.exists()) {
          file.delete();
          try {
            FileUtils.cleanDirectory(file);
          } catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, e.getMessage());
          }
        }
      }
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(AppResources.Menus.base_pdf_share_menu, menu);
    MenuItem pdfShareActionItem = menu.findItem(AppResources.Ids.pdfShareActionItem);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Home goes through onBackPressed, so it runs the same cleanup as the back key.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == AppResources.Ids.pdfShareActionItem) {
      Intent shareIntent = new Intent();
      shareIntent.setAction(Intent.ACTION_SEND);
      // Lets the receiving app read the content URI returned by getShareUri.
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // A PDF opened from a link shares the link as plain text. Every other case attaches the file
      // itself through getShareUri.
      if (isPdf) {
        if (sharingUrl != null) {
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Link");
          shareIntent.putExtra(Intent.EXTRA_TEXT, sharingUrl);
          startActivity(Intent.createChooser(shareIntent, "Share URL using..."));
        } else {
          shareIntent.setType("application/pdf");
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Content");
          shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
          startActivity(Intent.createChooser(shareIntent, "Share Pdf using..."));
        }
      } else if (isVideo) {
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
        startActivity(Intent.createChooser(shareIntent, "Share Video using..."));
      } else if (isAudio) {
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
        startActivity(Intent.createChooser(shareIntent, "Share Audio using..."));
      } else if (isImage) {
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
        startActivity(Intent.createChooser(shareIntent, "Share Image using..."));
      } else {
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
        startActivity(Intent.createChooser(shareIntent, "Share File using..."));
      }
    }
    return super.onOptionsItemSelected(item);
  }

  private Uri getShareUri() {
    if (Build.VERSION.SDK_INT >= 24) {
      return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
    } else {
      return fileUri;
    }
  }

  /**
   * Stores the position and playing state of whichever media is active and pauses it, so a
   * recreated activity can continue from the same point.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (isVideo) {
      outState.putInt("MediaPosition", videoView.getCurrentPosition());
      outState.putBoolean("mediaPlaying", videoView.isPlaying());
      videoView.pause();
    } else if (isAudio && mediaPlayer != null) {
      outState.putInt("MediaPosition", mediaPlayer.getCurrentPosition());
      outState.putBoolean("mediaPlaying", mediaPlayer.isPlaying());
      pause();
    }
  }

  /**
   * Runs after onCreate has rebuilt the player or video view, so seekTo acts on the new instance.
   * Playback restarts only if it was playing when the state was saved.
   */
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (isVideo) {
      mediaPosition = savedInstanceState.getInt("MediaPosition");
      videoView.seekTo(mediaPosition);
      if (savedInstanceState.getBoolean("mediaPlaying")) {
        videoView.start();
      }
    } else if (isAudio && mediaPlayer != null) {
      mediaPosition = savedInstanceState.getInt("MediaPosition");
      mediaPlayer.seekTo(mediaPosition);
      if (savedInstanceState.getBoolean("mediaPlaying")) {
        play();
      }
    }
  }

  /**
   * Needs the audio branch of onCreate to have completed. It swaps the buttons, starts playback
   * and reschedules the progress loop.
   */
  public final void play() {
    pauseButton.setVisibility(View.VISIBLE);
    playButton.setVisibility(View.INVISIBLE);
    mediaPlayer.start();
    currentPosition = mediaPlayer.getCurrentPosition();
    seekBar.setProgress((int) currentPosition);
    handler.postDelayed(progressUpdater, 100);
  }

  /**
   * Removes the updater first, so the seek bar and remaining time freeze at the paused position.
   */
  public final void pause() {
    handler.removeCallbacks(progressUpdater);
    playButton.setVisibility(View.VISIBLE);
    pauseButton.setVisibility(View.INVISIBLE);
    mediaPlayer.pause();
  }
}
