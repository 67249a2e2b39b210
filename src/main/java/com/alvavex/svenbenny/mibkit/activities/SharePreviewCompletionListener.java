/*
 * Rewinds the share preview when playback ends: it resets the seek bar maximum to the stored
 * duration, seeks the player to 0 and swaps the pause button for the play button.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Resets the share preview when playback completes.
 */
final class SharePreviewCompletionListener implements MediaPlayer.OnCompletionListener {     
    private final AlvaVexSharePreviewActivity previewActivity;

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // The duration is cast to int, dropping any fraction.
        previewActivity.seekBar.setMax((int) previewActivity.duration);
        previewActivity.mediaPlayer.seekTo(0);
        previewActivity.pauseButton.setVisibility(View.INVISIBLE);
        previewActivity.playButton.setVisibility(View.VISIBLE);
    }


    SharePreviewCompletionListener(final AlvaVexSharePreviewActivity activity) {
        this.previewActivity = activity;
    }
}
