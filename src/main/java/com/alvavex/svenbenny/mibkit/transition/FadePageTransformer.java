package com.alvavex.svenbenny.mibkit.transition;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Keeps the page at positions [0,1) in place and fully visible, hides all other pages
 * 
 */
public final class FadePageTransformer implements ViewPager.PageTransformer {
	@Override
	public final void transformPage(final View view, final float position) {
		if (position >= 0 && position < 1) { // [0,1)
			// Keep this page in place and visible.
			view.setAlpha(1);
			// Cancels the pager's offset, e.g. position 0.5 at width 600 gives -300.
			view.setTranslationX(view.getWidth() * -position);
		} else {
			view.setAlpha(0);
		}
	}
}
