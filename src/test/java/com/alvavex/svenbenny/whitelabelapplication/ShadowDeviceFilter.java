package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * Lets android.widget.Filter run as on a device, filtering on its own thread and publishing on the
 * thread that made it, in place of Robolectric's, which runs both on the caller's thread (the
 * catalogue filters from its worker thread, and the grids then touch their views from there).
 */
@Implements(Filter.class)
public class ShadowDeviceFilter {
}
