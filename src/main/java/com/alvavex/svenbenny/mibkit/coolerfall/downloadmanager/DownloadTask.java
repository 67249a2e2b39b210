package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

/**
 * One download as the callback runnables report it: its id, the callback to tell and the message
 * of its failure.
 */
final class DownloadTask {
    DownloadCallback callback;
    int id;
    String message;
}
