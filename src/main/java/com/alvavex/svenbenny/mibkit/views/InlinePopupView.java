package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container of a non-modal popup block: its items are added into it, and showing or hiding
 * the popup shows or hides the container.
 */
public class InlinePopupView extends FrameLayout {

	public InlinePopupView(Context context) {
		super(context);
	}
}
