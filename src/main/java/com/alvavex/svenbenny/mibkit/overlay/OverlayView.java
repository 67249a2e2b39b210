package com.alvavex.svenbenny.mibkit.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view laid over a vertical's content that handles its own taps: the deck, the tower and the
 * vertical leave the taps and double taps that land on it to it.
 */
public class OverlayView extends FrameLayout {

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
