/*
 * Glide request listener for the preview image. Both callbacks return false, so Glide carries on
 * with its default handling.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

final class SharePreviewGlideListener implements com.bumptech.glide.request.RequestListener<Drawable> {
  final AlvaVexSharePreviewActivity previewActivity;

  SharePreviewGlideListener(AlvaVexSharePreviewActivity activity) {
    previewActivity = activity;
  }

  /**
   * Returning false lets Glide set the loaded drawable into the target ImageView itself.
   */
  @Override public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
    return false;
  }

  /**
   * Returns false too, so Glide shows its error placeholder.
   */
  @Override public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
    return false;
  }
}
