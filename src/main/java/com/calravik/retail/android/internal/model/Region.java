package com.calravik.retail.android.internal.model;

/**
 * An area with the triggers that fire inside it. The fences of the fence server are the regions.
 */
public interface Region {

    Iterable<Trigger> getTriggers();
}
