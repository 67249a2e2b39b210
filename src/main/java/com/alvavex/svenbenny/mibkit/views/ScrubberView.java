package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The scrubber's strip of vertical thumbnails, scrolled sideways; the selected one is centred.
 */
public class ScrubberView extends Gallery {

    public ScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
