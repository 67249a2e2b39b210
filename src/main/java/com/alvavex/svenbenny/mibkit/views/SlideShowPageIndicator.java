package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * The dots under a slideshow: one circle per slide, the current one filled.
 */
public class SlideShowPageIndicator extends CirclePageIndicator {

	public SlideShowPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
