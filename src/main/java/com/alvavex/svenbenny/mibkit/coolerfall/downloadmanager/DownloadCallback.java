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
     * Called when an attempt failed and the download is tried again.
     *
     * @param downloadId the id of download.
     */
    public void onRetry(int downloadId) {
    }

    /**
     * Called when download is successful.
     *
     * @param downloadId the id of download.
     */
    public void onSuccess(int downloadId) {
    }

    /**
     * Called when download is successful and the whole file has been written.
     *
     * @param downloadId the id of download.
     * @param filePath   the file written.
     */
    public void onSuccess(int downloadId, String filePath) {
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
     * Called when failed to download for good: status 8 for an HTTP answer other than the file, 9
     * when the transfer broke off and every retry failed too.
     *
     * @param downloadId the id of download.
     * @param status     the failure status.
     */
    public void onFailure(int downloadId, int status) {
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
