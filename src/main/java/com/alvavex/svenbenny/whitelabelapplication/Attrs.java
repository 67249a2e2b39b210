package com.alvavex.svenbenny.whitelabelapplication;

import com.adi.communication.R;

/**
 * Attribute arrays of this package's custom views. The views read them by index, so each array
 * keeps that order (aapt's R.styleable orders by attribute id, which does not match it).
 */
public final class Attrs {
    private Attrs() {
    }

    public static final class Styleable {
        /** 0 fillColor, 1 outlineColor. */
        public static final int[] FavoriteStarColor = {R.attr.fillColor, R.attr.outlineColor};
        /** 0 android:orientation, 1 android:background, 2 centered, 3 fillColor, 4 gap, 5 pageColor, 6 radius, 7 snap, 8 strokeColor, 9 strokeWidth. */
        public static final int[] IssuePreviewPageIndicator = {
                android.R.attr.orientation, android.R.attr.background, R.attr.centered, R.attr.fillColor, R.attr.gap,
                R.attr.pageColor, R.attr.radius, R.attr.snap, R.attr.strokeColor, R.attr.strokeWidth};

        private Styleable() {
        }
    }
}
