package com.alvavex.svenbenny.mibkit.activities;

import android.view.View;

/**
 * Primary click listener of the share preview.
 */
final class SharePreviewPrimaryClickListener implements View.OnClickListener {
   
    private final AlvaVexSharePreviewActivity previewActivity;

    @Override 
    /**
     * Calls play on the preview activity.
     * @param view is the clicked view.
     */
    public void onClick(final View view) {
        previewActivity.play();
    }

   
    /**
     * Creates a new primary click listener for the share preview.
     * @param previewActivity is the AlvaVexSharePreviewActivity that handles the click.
     */
    SharePreviewPrimaryClickListener(final AlvaVexSharePreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
    }
}
