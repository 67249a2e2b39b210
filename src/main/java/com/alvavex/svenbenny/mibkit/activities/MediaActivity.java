/*
 * Plays one video described by intent extras, in a window that closes when the user touches
 * outside it. buildArguments packs a MediaBlock into the bundle that onCreate reads back to
 * configure the video view, the completion tracking and, for display mode 1, a fixed size with
 * tap-to-dismiss. onPause and onResume share the resumePlayback flag so that a video paused by
 * onPause is restarted by onResume. onSaveInstanceState stores the position and playing state,
 * which onCreate and onRestoreInstanceState use to seek and to decide whether to start again.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

/**
 * Modal dialog for displaying video to the user.
 */
public class MediaActivity extends FragmentActivity {
    /**
     * True only while onPause has paused a playing video; onResume clears it and restarts
     * playback, and onSaveInstanceState folds it into the saved playing flag.
     */
    private boolean resumePlayback;
    private AlvaVexVideoView videoView;
    /**
     * Created only for display mode 1, so it stays null in the other modes, where no touch
     * listener uses it.
     */
    private GestureDetector gestureDetector;

    /**
     * Build arguments to be passed to the activity
     *
     * @param mediaBlock Media presentation model
     * @param issueGuid Issue guid for tracking
     * @param verticalId Vertical consuming this action
     * @return Activity arguments
     */
    public static Bundle buildArguments(MediaBlock mediaBlock, String issueGuid, String verticalId) {
        Bundle DialogBundle = new Bundle();
        DialogBundle.putInt("height", mediaBlock.layoutHeight);
        DialogBundle.putInt("width", mediaBlock.layoutWidth);
        DialogBundle.putString("uri", mediaBlock.getUri().toString());
        DialogBundle.putInt("mediatype", mediaBlock.displayMode);
        DialogBundle.putBoolean("hide-media-at-end", mediaBlock.hideOnComplete);
        DialogBundle.putBoolean("repeat-media-at-end", mediaBlock.looping);
        // Display mode 2 is stored as fullscreen, which gives a black background; mode 1 is the
        // sized layout; any other mode gets neither.
        DialogBundle.putBoolean("fullscreen", (mediaBlock.displayMode == 2));
        DialogBundle.putString("media_block_id", mediaBlock.resourceName);
        DialogBundle.putString("issue_guid", issueGuid);
        DialogBundle.putString("vertical_id", verticalId);

        return DialogBundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflation yields null, onCreate returns before videoView is set, which is why every
        // lifecycle method checks videoView for null.
        final ViewGroup group = (ViewGroup) getLayoutInflater().inflate(AppResources.Layouts.media_activity_fragment, null);
        if (group == null) {
            return;
        }
        setContentView(group);
        setFinishOnTouchOutside(true);

        //noinspection ConstantConditions
        final Bundle extras = this.getIntent().getExtras();
        // Missing extras read as 0, false or null, so a bundle not built by buildArguments gets
        // mode 0, no looping and no hide-at-end.
        final int mediaType = extras.getInt("mediatype");
        final int height = extras.getInt("height");
        final int width = extras.getInt("width");
        final String uri = extras.getString("uri");
        final boolean hideAtEnd = extras.getBoolean("hide-media-at-end");
        final boolean repeatAtEnd = extras.getBoolean("repeat-media-at-end");
        final boolean isFullScreen = extras.getBoolean("fullscreen");
        // Playback starts by default; only a restored state whose playing flag is false turns this
        // off.
        boolean doStart = true;

        if (isFullScreen) {
            group.setBackgroundColor(Color.BLACK);
        }

        videoView = (AlvaVexVideoView) group.findViewById(AppResources.Ids.mediaVideoView);
        videoView.setSource(Uri.parse(uri));
        videoView.setMediaController(new MediaController(MediaActivity.this));
        videoView.setLooping(repeatAtEnd);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // Reports event code 2 with the issue, vertical and block ids each time completion
                // fires, before the optional finish.
                VerticalActionHandler.trackVideoEvent(
                        extras.getString("issue_guid"),
                        extras.getString("vertical_id"),
                        extras.getString("media_block_id"),
                        2);

                if (hideAtEnd) {
                    finish();
                }
            }
        });

        // Width and height are layout pixel sizes taken straight from the block and replace the
        // inflated layout params.
        if (mediaType == 1) {
            final ViewGroup.LayoutParams params = videoView.getLayoutParams();
            params.width = width;
            params.height = height;
            videoView.setLayoutParams(params);

            gestureDetector = new GestureDetector(this, new TapGestureListener());
            group.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    // Touches on the video view pass through to it; a tap elsewhere
                    // closes the activity
                    if (MibUtils.findViewAt(group, event, AlvaVexVideoView.class, 0) != null) {
                        return false;
                    } else if (gestureDetector.onTouchEvent(event)) {
                        finish();
                    }
                    // Every touch outside the video view is consumed, so drags there do nothing;
                    // only a tap ends the activity.
                    return true;
                }//END onTouch
            });
        } //END if

        // Present after recreation, such as a rotation, where onPause left the video playing and
        // onSaveInstanceState recorded its state.
        if (savedInstanceState != null) {
            final int currentPosition = savedInstanceState.getInt("currentPosition", 0);

            videoView.seekTo(currentPosition);

            final boolean isPlaying = savedInstanceState.getBoolean("isPlaying", false);
            if (!isPlaying) {
                // Restore the saved position without resuming playback
                if (currentPosition == 0) {
                    // A paused restore at position 0 is moved to 1 ms so the view sits just past
                    // the start without playing.
                    videoView.seekTo(1);
                }
                doStart = false;
            }
        }//END if

        if (doStart) {
            videoView.start();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (videoView != null) {
            // Position in milliseconds, read back as the seek target on restore.
            outState.putInt("currentPosition", videoView.getCurrentPosition());
            // videoView.isPlaying is passed, but we also need to know if videoView was playing but
            // onPause triggered a pause of videoView
            outState.putBoolean("isPlaying", videoView.isPlaying() || resumePlayback);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate on recreation; when the saved state says playing, it seeks and
        // starts again, while the paused case was already handled in onCreate.
        final int currentPosition = savedInstanceState.getInt("currentPosition");
        final boolean isPlaying = savedInstanceState.getBoolean("isPlaying");
        if (isPlaying && videoView != null) {
            videoView.seekTo(currentPosition);
            videoView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts only what onPause paused, so a video the user had paused stays paused.
        if (videoView != null && resumePlayback) {
            resumePlayback = false;
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        // When finishing or changing configuration the video is not paused here and resumePlayback
        // keeps its old value; across a configuration change the saved playing flag carries the
        // state instead.
        if (!isFinishing() && !isChangingConfigurations()) {
            if (videoView != null) {
                resumePlayback = videoView.isPlaying();
                if (resumePlayback) {
                    videoView.pause();
                }
            }
            else {
                resumePlayback = false;
            }
        }

        super.onPause();
    }
    /**
     * Its onSingleTapUp returns true, so gestureDetector.onTouchEvent reports true when a single
     * tap lifts, which the touch listener treats as a dismiss.
     */
    private final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(final MotionEvent MotionEvent) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent MotionEvent) {return true;
        }
    }
}
