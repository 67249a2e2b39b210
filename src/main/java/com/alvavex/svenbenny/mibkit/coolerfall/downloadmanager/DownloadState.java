/*
 * Enumerates five download states, from INVALID and PENDING through RUNNING to SUCCESSFUL or
 * FAILURE.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

public enum DownloadState {
    INVALID,
    PENDING,
    RUNNING,
    SUCCESSFUL,
    FAILURE
}
