package com.alvavex.svenbenny.mibkit.activities;

import android.media.MediaPlayer;

/**
 * Prepared listener for the share preview player.
 */
final class SharePreviewPreparedListener implements MediaPlayer.OnPreparedListener {
    private final AlvaVexSharePreviewActivity previewActivity;

    @Override
    /**
     * Dismisses the loading dialog and seeks to the saved position, staying paused
     * when that position is not the start.
     * @param mp is the prepared media player.
     * 
     */
    public void onPrepared(final MediaPlayer mp) {
        previewActivity.loadingDialog.dismiss();
        previewActivity.videoView.seekTo(previewActivity.mediaPosition);

        if (previewActivity.mediaPosition != 0) {
            previewActivity.videoView.pause();
        }
    }

    /**
     * Sets the listener for onPrepared.
     * @param activity is the AlvaVexSharePreviewActivity 
     */
    SharePreviewPreparedListener(final AlvaVexSharePreviewActivity activity) {
        this.previewActivity = activity;
    }
}
