package com.alvavex.svenbenny.mibkit.transition;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Cross-fades adjacent pages while keeping them in place
 * 
 */
public final class DepthPageTransformer implements ViewPager.PageTransformer {
	@Override
	public final void transformPage(final View view, final float position) {
		final int pageWidth = view.getWidth();

		// Positions are in page widths relative to the centered page; outside [-1,1] the page is
		// hidden.
		if (position < -1) { // [-Infinity,-1)
			// This page is way off-screen to the left.
			view.setAlpha(0);

		} else if (position <= 0) { // [-1,0]
			// Fade out while the translation keeps the page in place
			view.setAlpha(1 + position);
			// Cancels the pager's offset, e.g. position -0.25 at width 800 gives +200, so the page
			// stays put.
			view.setTranslationX(pageWidth * -position);

		} else if (position <= 1) { // (0,1]
			// Fade in while the translation keeps the page in place
			view.setAlpha(1 - position);
			view.setTranslationX(-pageWidth * position);
		} else { // (1,+Infinity]
			// This page is way off-screen to the right.
			view.setAlpha(0);
		}
	}
}
