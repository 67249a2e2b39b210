package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

/**
 * What one download reports, on the main thread. Every method is empty, so subclasses override
 * only the events they care about.
 */
public abstract class a_2 {

    /**
     * Called when the download starts.
     */
    public void a() {
    }

    /**
     * Called when an attempt failed and the download is tried again.
     */
    public void a(int downloadId) {
    }

    /**
     * Called on progress: bytes written so far, of total (-1 when the size is unknown).
     */
    public void a(long progress, long total) {
    }

    /**
     * Called when the whole file has been written to filePath.
     */
    public void a(int downloadId, String filePath) {
    }

    /**
     * Called when the download failed for good: 8 for an HTTP answer other than the file, 9 when
     * the transfer broke off and every retry failed too.
     */
    public void a(int downloadId, int status) {
    }
}
