/*
 * Mutable holder for an index, offset and tag, starting at -1, -1 and null.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * Simple anchor storage
 */
public final class Anchor {

    public int index = -1;
    public int offset = -1;
    public String tag = null;

}
