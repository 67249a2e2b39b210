package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * A drawer that slides its content in and out by a handle; the handle and content views are named
 * in the layout (android:handle, android:content).
 */
public class HandleDrawer extends SlidingDrawer {

    public HandleDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HandleDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void show() {
        animateOpen();
    }

    public boolean isOpen() {
        return isOpened();
    }
}
