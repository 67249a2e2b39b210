package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

/**
 * Every method is empty, so subclasses override only the events they care about.
 */
public abstract class DownloadCallback {

    /**
     * Shared instance that ignores every event, for use where no callback is given.
     */
    static final DownloadCallback NO_OP = new DownloadCallback() {

    };

    /**
     * Called when download is started.
     */
    public void onStart() {
    }

    /**
     * Called when download is successful.
     *
     * @param downloadId the id of download.
     */
    public void onSuccess(int downloadId) {
    }

    /**
     * Called when status is changed.
     *
     * @param downloadId the id of download.
     * @param state      the state of download.
     */
    public void onStatusChanged(int downloadId, int state) {
    }

    /**
     * Called when failed to download.
     *
     * @param downloadId the id of download.
     * @param message    the failure message.
     */
    public void onFailure(int downloadId, String message) {
    }

    /**
     * Called on updating progress.
     *
     * @param progress   current progress.
     * @param total      file total size.
     */
    public void onProgress(long progress, long total) {
    }
}
