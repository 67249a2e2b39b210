package com.alvavex.svenbenny.mibkit.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The viewport (the screen) and the margins that centre the scaled issue page in it. Like
 * IssueSize, callers pass the page's long side first: pageLength, then pageBreadth. In portrait
 * the page stands upright, in landscape it lies on its side.
 */
public final class ViewportOffsets {

	public int containerWidth;
	public int containerHeight;
	public int leftOffset;
	public int topOffset;

	public ViewportOffsets(DisplayMetrics metrics, int orientation, int pageLength, int pageBreadth) {
		containerWidth = metrics.widthPixels;
		containerHeight = metrics.heightPixels;
		int pageWidth = orientation == Configuration.ORIENTATION_LANDSCAPE ? pageLength : pageBreadth;
		int pageHeight = orientation == Configuration.ORIENTATION_LANDSCAPE ? pageBreadth : pageLength;
		leftOffset = Math.max(0, (containerWidth - pageWidth) / 2);
		topOffset = Math.max(0, (containerHeight - pageHeight) / 2);
	}
}
