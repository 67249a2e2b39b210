package com.alvavex.svenbenny.mibkit.utils;

import android.view.View;

/**
 * Holds the root view of the popup dialog shown last, where media views are looked up when the
 * vertical does not hold them.
 */
public final class ActiveViewHolder {

    private static final ActiveViewHolder instance = new ActiveViewHolder();

    public View view;

    private ActiveViewHolder() {
    }

    public static ActiveViewHolder getInstance() {
        return instance;
    }
}
