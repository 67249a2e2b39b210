package com.alvavex.svenbenny.mibkit.activities;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.a.h;

final class SharePreviewGlideListener implements com.bumptech.glide.request.d {
  final AlvaVexSharePreviewActivity previewActivity;

  SharePreviewGlideListener(AlvaVexSharePreviewActivity activity) {
    previewActivity = activity;
  }

  /**
   * Returns false for every resource without reading its arguments or the activity.
   */
  @Override public final boolean a(Object resource, Object model, h target, DataSource dataSource, boolean isFirstResource) {
    return false;
  }
}
