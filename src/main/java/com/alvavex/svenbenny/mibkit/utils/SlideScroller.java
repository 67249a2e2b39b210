/*
 * Replaces the duration argument of every five-argument startScroll with one value read from an
 * integer resource at construction. The field is public, so callers can change it afterwards.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.AppResources;

/**
 * Scroller that always uses the configured slideshow page transition
 * duration for a swipe scroll
 *
 */
public final class SlideScroller
    extends Scroller
{
	  public int duration;

	  public SlideScroller(final Context context, final Interpolator interpolator) {
		  super(context, interpolator);

		  duration = context.getResources().getInteger(AppResources.Integers.default_slideShow_pageTransition_scrollDuration);
	  }

	  @Override
	  public final void startScroll(final int startX, final int startY, final int dx,
		  final int dy, final int duration) {
		  // The duration a caller computes is discarded, so every scroll started here takes the
		  // same time.
		  super.startScroll(startX, startY, dx, dy, this.duration);
	  }
}
