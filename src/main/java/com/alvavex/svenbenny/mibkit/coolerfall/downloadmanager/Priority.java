package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

/**
 * Order in which queued downloads start: HIGH first, then NORMAL, then LOW.
 */
public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
