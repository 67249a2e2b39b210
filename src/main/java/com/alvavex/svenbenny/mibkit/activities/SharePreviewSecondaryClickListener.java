/*
 * Forwards each click on its view to the share preview activity's pause method and keeps no state
 * besides that activity.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.view.View;

/**
 * Secondary click listener of the share preview.
 */
final class SharePreviewSecondaryClickListener implements View.OnClickListener {   
    private final AlvaVexSharePreviewActivity kitActivity;

    @Override
    public void onClick(final View view) {
        kitActivity.pause();
    }

    SharePreviewSecondaryClickListener(final AlvaVexSharePreviewActivity activity) {
        this.kitActivity = activity;
    }
}
