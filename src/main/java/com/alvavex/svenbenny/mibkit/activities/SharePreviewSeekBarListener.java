/*
 * Moves the activity's audio player to the seek bar position when the user lets go of the bar.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.widget.SeekBar;

final class SharePreviewSeekBarListener implements SeekBar.OnSeekBarChangeListener {
  final AlvaVexSharePreviewActivity previewActivity;
  SharePreviewSeekBarListener(AlvaVexSharePreviewActivity activity) {
    previewActivity = activity;
  }

  @Override public final void onStopTrackingTouch(SeekBar seekBar) {
    // Seeks only on release, not once per drag step. Progress is in milliseconds, matching the
    // player.
    previewActivity.mediaPlayer.seekTo(seekBar.getProgress());
  }

  @Override public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  }
}
