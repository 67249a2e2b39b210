/*
 * Drives a media transport bar for a MediaPlayerController. After inflation it looks up its
 * optional child buttons, seek bar and time labels, wires their listeners, and starts a handler
 * loop that copies the player's position, duration and buffer level into those views about once a
 * second. Dragging the seek bar sets userSeeking, which pauses that loop and turns updateProgress
 * into a no-op until the drag ends and the loop is restarted. The play/pause icon and the enabled
 * state of the seek buttons are refreshed whenever the player, the seek-button flag or the play
 * state changes.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.utils.MediaPlayerController;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class AlvavexMediaControllerView extends LinearLayout {
    private MediaPlayerController player;
    private ViewGroup currentItemInfoView;

    /**
     * Range of the seek bar. Any position is mapped onto 0..1000, so the bar behaves the same for
     * every duration.
     */
    private static final int MAX_PROGRESS = 1000;
    /**
     * Rewind step in milliseconds.
     */
    private static final int FF_RW_INTERVAL = 5000;

    private Button playPauseButton;
    private Button rewindButton;
    private Button fastForwardButton;
    private Button previousButton;
    private Button nextButton;
    private SeekBar seekBar;
    private TextView elapsedTimeView;
    private TextView totalTimeView;

    /**
     * Scratch buffer shared by every formatTime call. The Formatter appends into it, so it must be
     * cleared before each use.
     */
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;

    /**
     * True while the user drags the seek bar. It blocks progress updates and stops the handler
     * loop from rescheduling itself.
     */
    private boolean userSeeking;

    private View.OnClickListener nextListener;
    private View.OnClickListener previousListener;
    /**
     * Set only by setNextPreviousListeners. Until then, onFinishInflate hides the next and
     * previous buttons.
     */
    private boolean hasNextPrevious;

    private boolean showSeekingButtons;
    private boolean showCurrentItemInfo;

    private final MediaHandler handler = new MediaHandler(this);

    public AlvavexMediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The seeking buttons and the current-item panel start hidden. onFinishInflate applies
        // these flags to the views.
        showSeekingButtons = false;
        showCurrentItemInfo = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child views exist only after inflation, and any lookup may return null when the layout
        // omits that view, so every use below is null-checked.
        currentItemInfoView = (ViewGroup) findViewById(AppResources.Ids.mediaController_CurrentItemInfo);
        if (currentItemInfoView != null) {
            currentItemInfoView.setVisibility(showCurrentItemInfo ? View.VISIBLE : View.GONE);
        }

        playPauseButton = (Button) findViewById(AppResources.Ids.mediaController_playPause_button);
        if (playPauseButton != null) {
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(playPauseListener);
        }

        fastForwardButton = (Button) findViewById(AppResources.Ids.mediaController_fastForward_button);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(fastForwardListener);
            fastForwardButton.setVisibility(showSeekingButtons ? View.VISIBLE : View.GONE);
            // When the player is attached later, setMediaPlayer and setShowSeekingButtons set the
            // enabled state instead.
            if (player != null) {
                fastForwardButton.setEnabled(player.isReadyToPlay());
            }
        }

        rewindButton = (Button)findViewById(AppResources.Ids.mediaController_rewind_button);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(rewindListener);
            rewindButton.setVisibility(showSeekingButtons ? View.VISIBLE : View.GONE);
            if (player != null) {
                rewindButton.setEnabled(player.isAvailable());
            }
        }

        nextButton = (Button)findViewById(AppResources.Ids.mediaController_next_button);
        if (nextButton != null && !hasNextPrevious) {
            nextButton.setVisibility(View.GONE);
        }

        previousButton = (Button)findViewById(AppResources.Ids.mediaController_previous_button);
        if (previousButton != null && !hasNextPrevious) {
            previousButton.setVisibility(View.GONE);
        }

        seekBar = (SeekBar)findViewById(AppResources.Ids.mediaController_seekBar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekListener);
            // Both updateProgress and onProgressChanged assume this 0..1000 range.
            seekBar.setMax(MAX_PROGRESS);
        }

        totalTimeView = (TextView)findViewById(AppResources.Ids.mediaController_totalTime);
        elapsedTimeView = (TextView)findViewById(AppResources.Ids.mediaController_elapsedTime);

        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

        // Starts the progress loop. With no player yet, updateProgress returns 0, so the loop
        // keeps polling once a second until a player is set.
        handler.sendEmptyMessage(MediaHandler.SHOW_PROGRESS);

        updateNextPreviousButtons();
    }

    public void setMediaPlayer(MediaPlayerController player) {
        this.player = player;
        updatePlayPauseState();
    }

    public final void refresh() {
        updatePlayPauseState();
        updateProgress();
    }

    /**
     * Runs the periodic refresh on the thread that created the view. It holds the view only
     * weakly, so queued messages do not keep the view alive, and it drops messages once the view
     * is collected.
     */
    private static final class MediaHandler extends Handler {
        public final static int SHOW_PROGRESS = 1;

        WeakReference<AlvavexMediaControllerView> controller;

        public MediaHandler(AlvavexMediaControllerView controller) {
            this.controller = new WeakReference<AlvavexMediaControllerView>(controller);
        }

        @Override
        public final void handleMessage(Message msg) {
            AlvavexMediaControllerView view = controller.get();
            if (view == null) {
                return;
            }

            switch (msg.what) {
            case SHOW_PROGRESS:
                int pos = view.updateProgress();
                // The delay lines ticks up with whole seconds of playback. At position 61250 the
                // next tick comes 750 ms later, near 62000; at 0 it waits the full 1000 ms.
                if (!view.userSeeking) {
                    // schedule the next update, keeps the seek bar updating
                    msg = obtainMessage(SHOW_PROGRESS);
                    sendMessageDelayed(msg, 1000 - (pos % 1000)); // delay the next update so that it happens at the next second
                }
                break;
            }
        }
    }

    /**
     * Formats milliseconds as mm:ss, adding an unpadded hours field from one hour up, and drops
     * partial seconds. For example, 65000 gives 01:05 and 3725000 gives 1:02:05.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Without this reset, each result would also contain every earlier formatted time.
        timeBuilder.setLength(0);
        if (hours > 0) {
            return timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).
                    toString();
        } else {
            return timeFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    // updates the progress meter, returns the current position.
    private int updateProgress() {
        // Leaves the bar alone during a drag so the thumb follows the finger. The 0 return makes
        // the handler's next delay a full second.
        if (player == null || userSeeking) {
            return 0;
        }

        int position = player.getCurrentPosition();
        int duration = player.getDuration();

        if (seekBar != null) {
            if (duration > 0) {
                // The multiply is done in long so position times 1000 cannot overflow int on long
                // media. For example, 30000 of 120000 ms gives 250. A duration of zero or less
                // skips this update.
                long pos = (long)MAX_PROGRESS * position / duration;
                seekBar.setProgress((int)pos);
            }
            int percent = player.bufferPercent;
            // Scales the buffer percent (0..100) by 10 so it fills the same 0..1000 range.
            seekBar.setSecondaryProgress(percent * 10);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatTime(duration));
        }
        if (elapsedTimeView != null) {
            elapsedTimeView.setText(formatTime(position));
        }

        return position;
    }

    private void updatePlayPauseState() {
        if (playPauseButton == null || player == null) {
            return;
        }

        if (player.isPlaying()) {
            playPauseButton.setBackgroundResource(AppResources.Drawables.ic_media_pause);
        } else {
            playPauseButton.setBackgroundResource(AppResources.Drawables.ic_media_play);
        }

        // Enabled states are refreshed only while the seeking buttons are shown and both exist.
        // setShowSeekingButtons refreshes them when the buttons become visible.
        if (showSeekingButtons && fastForwardButton != null && rewindButton != null) {
            fastForwardButton.setEnabled(player.isReadyToPlay());
            rewindButton.setEnabled(player.isAvailable());
        }
    }

    private View.OnClickListener playPauseListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            togglePlayPause();
        }
    };

    /**
     * Flips the player between start and pause, then redraws the icon from the player's new state.
     * Does nothing when no player is set.
     */
    public final void togglePlayPause() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePlayPauseState();
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onStartTrackingTouch(SeekBar bar) {
            userSeeking = true;
            // Drops the queued tick so no refresh lands during the drag.
            handler.removeMessages(MediaHandler.SHOW_PROGRESS);
        }

        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Also runs when updateProgress calls setProgress. Only changes made by the user seek
            // the player, but the elapsed label is always rewritten. For example, progress 250 of
            // a 120000 ms duration gives 30000 ms, shown as 00:30; without a player the label
            // shows 00:00.
            long newPosition = 0;
            if (player != null) {
                long duration = player.getDuration();
                newPosition = (duration * progress) / 1000L;
                if (fromuser) {
                    player.seekTo((int)newPosition);
                }
            }
            if (elapsedTimeView != null) {
                elapsedTimeView.setText(formatTime((int)newPosition));
            }
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar) {
            // The flag is cleared first because updateProgress does nothing while it is set. Then
            // the loop stopped in onStartTrackingTouch is restarted.
            userSeeking = false;
            updateProgress();
            updatePlayPauseState();
            handler.sendEmptyMessage(MediaHandler.SHOW_PROGRESS);
        }
    };

    private View.OnClickListener rewindListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Jumps back FF_RW_INTERVAL (5000 ms) from the current position and redraws the bar at
            // once instead of waiting for the next tick.
            int currentPosition = player.getCurrentPosition();
            int rewindTo = currentPosition - FF_RW_INTERVAL;
            player.seekTo(rewindTo);
            updateProgress();
        }
    };

    private View.OnClickListener fastForwardListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Jumps 15000 ms ahead of the current position, then redraws the bar at once.
            int currentPosition = player.getCurrentPosition();
            int fastForwardTo = currentPosition + 15000;
            player.seekTo(fastForwardTo);
            updateProgress();
        }
    };

    /**
     * Attaches the stored listeners and enables each button only when its listener is non-null. It
     * is called from both onFinishInflate and setNextPreviousListeners, so those can run in either
     * order.
     */
    private void updateNextPreviousButtons() {
        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
            nextButton.setEnabled(nextListener != null);
        }

        if (previousButton != null) {
            previousButton.setOnClickListener(previousListener);
            previousButton.setEnabled(previousListener != null);
        }
    }

    /**
     * Works before or after inflation. The flag stops onFinishInflate from hiding the buttons, and
     * buttons that already exist are shown here.
     */
    public final void setNextPreviousListeners(View.OnClickListener next, View.OnClickListener previous) {
        nextListener = next;
        previousListener = previous;
        hasNextPrevious = true;

        updateNextPreviousButtons();

        if (nextButton != null) {
            nextButton.setVisibility(View.VISIBLE);
        }
        if (previousButton != null) {
            previousButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the default toggle listener. A null listener disables the button.
     */
    public void setPlayPauseButtonListener(View.OnClickListener playPause) {
        playPauseListener = playPause;

        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(playPauseListener);
            playPauseButton.setEnabled(playPauseListener != null);
        }
        if (playPauseButton != null) {
            playPauseButton.setVisibility(View.VISIBLE);
        }
    }

    public void setShowSeekingButtons(boolean visible) {
        // Returns at once when the flag is unchanged. Otherwise it applies the new visibility and,
        // if a player is attached, the same enabling rules as updatePlayPauseState.
        if (showSeekingButtons == visible) {
            return;
        }
        showSeekingButtons = visible;
        if (fastForwardButton != null) {
            fastForwardButton.setVisibility(showSeekingButtons ? View.VISIBLE : View.GONE);
            if (player != null) {
                fastForwardButton.setEnabled(player.isReadyToPlay());
            }
        }
        if (rewindButton != null) {
            rewindButton.setVisibility(showSeekingButtons ? View.VISIBLE : View.GONE);
            if (player != null) {
                rewindButton.setEnabled(player.isAvailable());
            }
        }
    }
}
