package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One page of a deck: the views of a slide's blocks are added into it.
 */
public class SlideView extends FrameLayout {

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
