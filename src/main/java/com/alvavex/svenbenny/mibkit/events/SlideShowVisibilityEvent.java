/*
 * An immutable message naming a slideshow block, which slide of it became visible and the view it
 * shows in; the constructor sets all three fields once and the getters only read them back.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.view.View;

import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;

/**
 * The slide at visibleItem of a slideshow became visible in container (-1: the slideshow itself).
 */
public class SlideShowVisibilityEvent {

	private final SlideShowBlock slideShowBlock;
	private final int visibleItem;
	private final View container;

	public SlideShowVisibilityEvent(SlideShowBlock slideShowBlock, int visibleItem, View container) {
		this.slideShowBlock = slideShowBlock;
		this.visibleItem = visibleItem;
		this.container = container;
	}

	public SlideShowBlock getSlideShowBlock() {
		return slideShowBlock;
	}

	public int getVisibleItem() {
		return visibleItem;
	}

	public View getContainer() {
		return container;
	}
}
