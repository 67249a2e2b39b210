/*
 * Fades pages during ViewPager swipes in a way that depends on which way the user last moved. The
 * last page index and the sign of the last change are kept in fields and updated from the pager's
 * scroll offset on each call. Moving back re-registers this transformer with reversed drawing
 * order.
 */
package com.alvavex.svenbenny.mibkit.transition;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Slightly differentiates between scrolling direction to improve depth perception
 * 
 */
public final class DirectionalPageTransformer implements ViewPager.PageTransformer {
	private int direction = 0;
	private int currentPage = 0;

	public DirectionalPageTransformer(final int startPage) {
		currentPage = startPage;
	}

	@Override
	public final void transformPage(final View view, final float position) {
		final int pageWidth = view.getWidth();
		// A zero width would make the page division below throw ArithmeticException.
		if (pageWidth <= 0) {
			return;
		}
		final ViewPager pager = ((ViewPager) view.getParent());
		// index of the page the pager is scrolled to
		final int page = pager.getScrollX() / pageWidth;
		if (currentPage != page) {
			direction = page - currentPage;
			currentPage = page;
			if (direction < 0) {
				pager.setPageTransformer(true, this);
			} else {
				pager.setPageTransformer(false, this);
			}
		}

		// Only the page being moved toward fades; the other stays opaque, and the translation
		// cancels the slide so both stay in place.
		if (position <= -1.0F) {
			view.setAlpha(0);
		} else if (position < 0) { // Scrolling Left
			if (direction < 0) {
				view.setAlpha(position + 1);
			} else {
				view.setAlpha(1);
			}
			view.setTranslationX(pageWidth * -position);
		} else if (position < 1.0F) { // Scrolling Right
			if (direction < 0) {
				view.setAlpha(1);
			} else {
				view.setAlpha(1 - position);
			}
			view.setTranslationX(-pageWidth * position);
		} else if (position == 0.0F) {
			view.setAlpha(1);
		} else {
			view.setAlpha(0);
		}
	}
}
