package com.alvavex.svenbenny.mibkit.model;

/**
 * Simple flag storage
 */
public final class Flag {

    /**
     * Defaults to false, so a new Flag reads as disabled until set.
     */
    public boolean enabled = false;

}
