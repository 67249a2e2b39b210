/*
 * Downloads one issue in the background and reports progress, errors and completion to
 * MIBDownloadService, using one of three paths. When split downloads are on and the issue state
 * has a last item, it fetches the main part and then every vertical listed in issue.xml, blocking
 * on a semaphore that each ServiceDownloadCallback releases once. Otherwise it polls the platform
 * DownloadManager and extracts the zip itself. When isKindleDevice and isLollipopOrLater both
 * hold, it instead queues a request on the bundled download manager and returns, and ExtractTask
 * extracts the zip from the success callback. The byte counters, error code, cancel reason and
 * task handles are shared by the background thread, the callbacks and cancelTask, and saveState
 * and the JSON constructor carry the resumable part across restarts.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadRequest;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadState;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.Preconditions;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.Priority;
import com.alvavex.svenbenny.mibkit.events.CancelDownloadMibEvent;
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerHolder;
import com.alvavex.svenbenny.mibkit.utils.IssueAssetExtractor;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.StringListHolder;
import com.alvavex.svenbenny.mibkit.utils.ValueStore;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

import remote.zip.download.DownloadItem;

/**
 * The AsyncTask result is always null. Every outcome reaches the service through its notify calls,
 * and onPostExecute or onCancelled removes the task from the service.
 */
final class IssueDownloadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Extracts the zip that the bundled manager downloaded, off the main thread. A null result
     * means the failure was already reported to the service.
     */
    private final class ExtractTask extends AsyncTask<ExtractParams, Void, ExtractResult> {

        private ExtractTask() {

        }

        @Override
        protected ExtractResult doInBackground(final ExtractParams... params) {
            // Only the first parameter object is read.
            final int id = params[0].id;
            final String path = params[0].path;
            try {
                final File file = new File(path);
                // A missing zip is reported as error 1, and the download record is cancelled so it
                // is not left behind.
                if(!file.exists()) {
                    downloadManager.cancel(id);
                    IssueDownloadTask.this.service.notifyIssueError(issueUrl, 1);
                    return null;
                }
                // The zip is unpacked into downloadDir, and a download marker is then created for
                // each subdirectory of its verticals folder.
                service.onExtractionStarted(issueUrl);
                ZipExtractor.extractZip(file, downloadDir, service.getApplicationContext());
                FileFilter dirFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                };
                MIBDownloadService.createDownloadMarkers(new File(downloadDir, "verticals").listFiles(dirFilter));
            } catch (InterruptedException e) {
                Logger.warn("IssueDownloadTask", "Issue extraction canceled", e);
                downloadManager.cancel(id);
                FileUtils.deleteQuietly(new File(downloadDir));
                IssueDownloadTask.this.service.notifyIssueError(issueUrl, cancelReason);
                return null;
            } catch (ArchiveException |IOException e) {
                Logger.warn("IssueDownloadTask", "Issue extraction failed", e);
                downloadManager.cancel(id);
                FileUtils.deleteQuietly(new File(downloadDir));
                IssueDownloadTask.this.service.notifyIssueError(issueUrl, 5);
                return null;
            }
            return new ExtractResult(id, path);
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(ExtractResult result) {
            super.onPostExecute(result);
            // The task is removed before the null check, so a failed extraction is also dropped
            // from the service.
            IssueDownloadTask.this.service.removeIssueDownload(issueUrl);
            // extraction failed, the error was already reported
            if (result == null) {
                return;
            }
            // After success the manager record is cancelled and the downloaded zip is deleted,
            // because the extracted files are all that remains needed.
            downloadManager.cancel(result.id);
            IssueDownloadTask.this.service.notifyIssueDownloaded(issueUrl);
            FileUtils.deleteQuietly(new File(result.path));
            ValueStore valueStore = ValueStore.getInstance();
            valueStore.version = 1;

            if(issueUrl.indexOf("session_token") != -1){
                String stringUrl = issueUrl.substring(0, issueUrl.indexOf("?"));
                // Removing the entry means a later cancel event no longer finds a download id for
                // this issue.
                Iterator<Map.Entry<String, Integer>> entries = valueStore.values.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Integer> entry = entries.next();
                    if (entry.getKey().equals(stringUrl)) {
                        entries.remove();
                        break;
                    }
                }
            }
            else{
                Iterator<Map.Entry<String, Integer>> entries = valueStore.values.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Integer> entry = entries.next();
                    if (entry.getKey().equals(issueUrl)) {
                        entries.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Callback for one download in the split path. It keeps its own lastBytes so the shared
     * bytesDownloaded counts each download's bytes once, and it releases one semaphore permit when
     * the download completes or gives up.
     */
    final class ServiceDownloadCallback implements MIBDownloadService.DownloadListener {
        /**
         * Normal mode re-fetches the main issue part on retry, while vertical-split mode
         * re-enqueues the single file in fileName.
         */
        private static final int MODE_NORMAL = 0;
        private static final int MODE_VERT_SPLIT = 1;
        private final Semaphore semaphore;
        private final int mode;
        private final String fileName;
        /**
         * Retries used so far. With the limit of 5 checked in onError, a download gets at most 6
         * attempts.
         */
        private int retryCount;

        /**
         * lastBytes is how much of this download has already been added to bytesDownloaded.
         * lastTotal stays -1 until the first progress report.
         */
        long lastBytes=0;
        long lastTotal=-1;

        /**
         * The int argument is not read; this constructor only selects normal mode.
         */
        public ServiceDownloadCallback(Semaphore sem, int dummy) {
            this.semaphore = sem;
            this.mode = MODE_NORMAL;
            this.fileName = null;
        }

        public ServiceDownloadCallback(Semaphore sem, String file) {
            this.semaphore = sem;
            this.mode = MODE_VERT_SPLIT;
            this.fileName = file;
        }

        @Override
        public void onComplete(String file) {
            // When the task is cancelled, no bytes are added and no permit is released.
            if (isCancelled()) {
                return;
            }
            // count the bytes that were not reported through progress updates
            if(lastTotal!=-1 && lastBytes != lastTotal) {
                // For example, lastBytes 900 and lastTotal 1000 add the missing 100 bytes before
                // the permit is released.
                bytesDownloaded+=(lastTotal-lastBytes);
                service.notifyIssueProgress(issueUrl, bytesDownloaded, totalBytes);
            }
            semaphore.release();
        }

        @Override
        public final void onError(String string, int errCode) {
            // The bytes this download contributed are taken back, so a retry counts again from
            // zero. For example, 300 counted bytes lower bytesDownloaded by 300.
            bytesDownloaded -= lastBytes;
            lastBytes = 0;
            // Only error code 2 is retried. Any other code, or a sixth failure, is final.
            if ((errCode == 2) && retryCount < 5) {
                ++retryCount;
                if (this.mode == MODE_NORMAL) {
                    // currentTask is replaced so an interrupt in downloadIssue cancels the newest
                    // attempt.
                    currentTask = service.startDownload(issueUrl, userAgent, downloadDir, this, priority);
                } else if (this.mode == MODE_VERT_SPLIT) {
                    // The map entry is replaced so the cancel loop in downloadIssue reaches the
                    // new attempt.
                    downloadTasks.put(this.fileName, service.enqueueVerticalDownload(issueUrl, userAgent, downloadDir, this.fileName, this, priority));
                }
            } else {
                // The code is stored before the release, so the woken thread sees it. With several
                // failing files, the last stored code is the one reported.
                errorCode = errCode;
                semaphore.release();
            }
        }

        @Override
        public final void onProgress(String file, long bytes, long total) {
            // A repeated byte count changes nothing, and reports are ignored once the task is
            // cancelled.
            if(bytes!=lastBytes && !isCancelled()) {
                // the download started over
                if(bytes<lastBytes) {
                    // For example, lastBytes 400 followed by a report of 100 first subtracts 400,
                    // then adds 100 below.
                    bytesDownloaded-= lastBytes;
                    lastBytes = 0;
                }

                bytesDownloaded+=(bytes-lastBytes);
                service.notifyIssueProgress(issueUrl, bytesDownloaded, totalBytes);
                lastBytes = bytes;
                // lastTotal is kept so onComplete can add any bytes the last progress report
                // missed.
                lastTotal = total;
            }
        }
    }

    /**
     * Carries the download id and zip path into ExtractTask.
     */
    private final class ExtractParams {
        int id;
        String path;

        ExtractParams(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    /**
     * Carries the same id and path to ExtractTask.onPostExecute, which cancels the record and
     * deletes the file.
     */
    private final class ExtractResult {
        int id;
        String path;

        ExtractResult(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    /**
     * Filled only by onEventMainThread from the ValueStore entry for this issue, then used to
     * cancel the bundled download.
     */
    int downloadId;

    /**
     * Receives events from the bundled manager. Success hands the file to ExtractTask, and failure
     * ends the issue at once.
     */
    private final class DownloadProgressListener extends com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadCallback {

        @Override
        public void onStart() {
        }

        @Override
        public void onRetry(int downloadId) {
            // A retry is only logged; the manager itself repeats the request, up to the retryTime
            // set in downloadIssue.
            Logger.info("IssueDownloadTask", "retry downloadId: " + downloadId);
        }

        @SuppressLint("onProgress")
        @Override
        public void onProgress(long progress, long total) {
            // The manager's own counts are forwarded as they are, so bytesDownloaded is not
            // updated on this path.
            service.notifyIssueProgress(issueUrl, progress, total);
        }

        @Override
        public void onSuccess(int downloadId, String filePath) {
            // Extraction runs on its own task because this download task has already returned from
            // doInBackground.
            new ExtractTask().execute(new ExtractParams(downloadId, filePath));
        }

        @Override
        public void onFailure(int downloadId, int reason) {
            // The manager's reason is passed through unchanged, and the task is removed here
            // because ExtractTask never runs after a failure.
            downloadManager.cancel(downloadId);
            service.notifyIssueError(issueUrl, reason);
            service.removeIssueDownload(issueUrl);
        }

    }

    /**
     * -1 in the two byte counters means unknown. An errorCode of 0 means no download has failed.
     */
    private long bytesDownloaded;
    private long totalBytes;
    private int errorCode;

    /**
     * Volatile so a value written on another thread is seen by the background thread.
     */
    volatile int priority;

    /**
     * Stays null except on the bundled-manager path, and onPostExecute relies on that to decide
     * who removes the task.
     */
    com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadManager downloadManager;

    final MIBDownloadService service;
    /**
     * Rebuilds a task from the keys saveState writes, throwing JSONException if any key is
     * missing. Unlike the other constructor, it does not register with EventBus.
     */
    public IssueDownloadTask(MIBDownloadService service, JSONObject json) throws JSONException {
        this.service = service;
        issueUrl = json.getString("issue_url");
        userAgent = json.getString("user_agent");
        downloadDir = json.getString("download_dir");
        JSONObject progressJson = json.getJSONObject("progress");
        bytesDownloaded = progressJson.getLong("progress");
        totalBytes = progressJson.getLong("total");
        errorCode = 0;
        priority = json.getInt("priority");
        downloadTasks = new HashMap<>();
        // 4 is the default cancel reason, reported when no cancelTask call supplied one.
        cancelReason = 4;
    }

    /**
     * Starts a fresh task. The byte counters start at -1 so the split path computes the total, and
     * registering with EventBus lets onEventMainThread receive cancel events.
     */
    public IssueDownloadTask(MIBDownloadService service, String issueUrl, String userAgent, String downloadDir, int priority) {
        this.service = service;
        this.issueUrl = issueUrl;
        this.userAgent = userAgent;
        this.downloadDir = downloadDir;
        bytesDownloaded = -1;
        totalBytes = -1;
        errorCode = 0;
        this.priority = priority;
        this.downloadTasks = new HashMap<>();
        this.cancelReason = 4;
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the background thread and chooses the path. The split and platform paths block until
     * the issue is finished, while the bundled path only queues the request.
     */
    private Void downloadIssue() {
        // The semaphore starts with no permits, so each acquire waits for a callback's release.
        Semaphore semaphore = new Semaphore(0);
        if (isCancelled()) {
            service.notifyIssueError(issueUrl, cancelReason);
            return null;
        }

        // A total of -1 tells the service the size is not known yet.
        service.notifyIssueProgress(issueUrl, 0, -1);
        if (service.useSplitDownloads) {
            boolean isVertSplitIssue = false;
            // Only an issue whose state has a last item takes the vertical-split path. Any other
            // state falls through to the single-zip paths below.
            DownloadState2 state = service.getIssueState(issueUrl, userAgent);
            if (state != null && state.last != null) {
                isVertSplitIssue = true;
            }

            if (isVertSplitIssue) {
                // The state is read a second time here, and a null result is reported as error 3.
                DownloadState2 fullState = service.getIssueState(issueUrl, userAgent);
                if (fullState == null) {
                    Logger.warn("IssueDownloadTask", "Directory is null");
                    service.notifyIssueError(issueUrl, 3);
                    return null;
                }
                // This local total shadows the field. It sums current, then last or else every
                // byUrl and all item, then every item of every vertical.
                long totalBytes = 0;
                totalBytes += fullState.current.getSize();
                if (fullState.last != null) {
                    totalBytes += fullState.last.getSize();
                } else {
                    for (DownloadItem downloadItem : fullState.byUrl.values()) {
                        totalBytes += downloadItem.getSize();
                    }
                    for (DownloadItem downloadItem : fullState.all) {
                        totalBytes += downloadItem.getSize();
                    }
                }
                for (ArrayList<DownloadItem> downloadItems : fullState.byVertical.values()) {
                    for (DownloadItem downloadItem : downloadItems) {
                        totalBytes += downloadItem.getSize();
                    }
                }
                // A task restored from saved state must see the same total it saved. A mismatch is
                // reported as error 5 rather than resuming against other content.
                if (this.totalBytes != -1) {
                    if (this.totalBytes != totalBytes) {
                        // the size is invalid
                        service.notifyIssueError(issueUrl, 5);
                        return null;
                    }
                } else {
                    bytesDownloaded = 0;
                    this.totalBytes = totalBytes;
                }
                // Despite the name, this is the number of bytes still needed. For example, a total
                // of 5000 with 2000 downloaded asks for 3000 bytes of space, and failing that
                // gives error 11.
                long freeSpace = this.totalBytes - bytesDownloaded;
                boolean enoughSpace = MIBDownloadService.hasSpaceAvailable(Environment.getExternalStorageDirectory().getAbsolutePath(),
                        freeSpace);
                if (!enoughSpace) {
                    service.notifyIssueError(issueUrl, 11);
                    return null;
                }
                if (isCancelled()) {
                    service.notifyIssueError(issueUrl, cancelReason);
                    return null;
                }
                service.notifyIssueProgress(issueUrl, bytesDownloaded, this.totalBytes);
                // The main part is fetched only if the directory does not already hold a complete
                // issue.
                if (!MIBDownloadService.isIssueComplete(this.downloadDir)) {
                    currentTask = service.startDownload(issueUrl, userAgent, downloadDir, new ServiceDownloadCallback(semaphore, 0), priority);
                    try {
                        // Blocks until the callback releases its single permit, either on success
                        // or after its last failed retry.
                        semaphore.acquire();
                    } catch (InterruptedException e) {
                        Logger.error("IssueDownloadTask", "Issue download interrupted", e);
                        // An interrupt while waiting cancels the running download before the
                        // cancel reason is reported.
                        currentTask.cancel(true);
                        service.notifyIssueError(issueUrl, cancelReason);
                        return null;
                    }
                    if (errorCode != 0) {
                        service.notifyIssueError(issueUrl, errorCode);
                        return null;
                    } else {
                        currentTask = null;
                    }
                }
                if (isCancelled()) {
                    service.notifyIssueError(issueUrl, cancelReason);
                    return null;
                }
                // The separator is added only when missing, so both "/d" and "/d/" resolve to
                // "/d/issue.xml".
                List<String> files = MIBDownloadService.parseVerticalLinks(new File(
                        downloadDir + (downloadDir.endsWith(File.separator) ? "" : File.separator) + "issue.xml"), true);
                // For example, priority 2 with three files gives the values (2<<32)|3, (2<<32)|2
                // and (2<<32)|1 in list order.
                for (int i = 0; i < files.size(); i++) {
                    String fileName = files.get(i);
                    // priority in the high 32 bits, earlier files first in the low bits
                    downloadTasks.put(fileName, service.enqueueVerticalDownload(issueUrl, userAgent, downloadDir, fileName,
                            new ServiceDownloadCallback(semaphore, fileName),
                            (((long) priority) << 32) | ((long) (files.size() - i))));
                }
                try {
                    // Takes one permit per file, so it returns only after every vertical has
                    // completed or given up.
                    semaphore.acquire(files.size());
                } catch (InterruptedException e) {
                    Logger.warn("IssueDownloadTask", "Issue download interrupted", e);
                    // An interrupt cancels every queued vertical download, not just the one
                    // running.
                    for (DownloadFutureTask downloadTask : downloadTasks.values()) {
                        downloadTask.cancel(true);
                    }
                    service.notifyIssueError(issueUrl, cancelReason);
                    return null;
                }
                // Any failed vertical fails the whole issue with the code recorded by the
                // callbacks.
                if (errorCode != 0) {
                    service.notifyIssueError(issueUrl, errorCode);
                    return null;
                }
                IssueAssetExtractor.processIssue(service.getApplicationContext(), downloadDir);
                service.notifyIssueDownloaded(issueUrl);
                return null;
            }
        }

        // Reached when split downloads are off or the issue has no last item.
        if (isCancelled()) {
            service.notifyIssueError(issueUrl, cancelReason);
            return null;
        }
        // Here the platform DownloadManager is used, and the call blocks until the download and
        // extraction finish or fail.
        if (!MibUtils.isKindleDevice() || !MibUtils.isLollipopOrLater()) {
            downloadWithManager();
        }
        else {
            downloadManager = DownloadManagerHolder.getInstance(userAgent, service.getApplicationContext())
                    .downloadManager;
            WifiManager manager = (WifiManager) service.getApplicationContext().getSystemService(Context
                    .WIFI_SERVICE);
            // The allowed network type is 2 when Wi-Fi is enabled and 1 otherwise, passed straight
            // to the bundled request.
            int networkType = (manager.isWifiEnabled()) ? 2
                    : 1;
            com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadRequest
                .Builder builder = new
                    com.alvavex.svenbenny
                            .mibkit
                            .coolerfall
                            .downloadmanager
                            .DownloadRequest
                            .Builder();
            final Uri uri = Uri.parse(issueUrl);
            builder.uri = Preconditions.checkNotNull(uri, "uri == null");
            final String scheme = uri.getScheme();
            // A URL that is not http or https throws out of doInBackground instead of being
            // reported through the service.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                throw new IllegalArgumentException("url should start with http or https");
            }
            // The bundled manager retries a request up to 5 times, 3000 ms apart.
            builder.retryTime = 5;
            // 3 seconds becomes 3000 ms, and the progress interval below becomes 1000 ms. Both
            // checks keep the value within int range.
            long retryDelayMillis = Preconditions.checkNotNull(TimeUnit.SECONDS,
                    "unit == null").toMillis(3);
            if (retryDelayMillis > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("interval too large");
            }
            builder.retryInterval = retryDelayMillis;

            long progressIntervalMillis = Preconditions.checkNotNull(TimeUnit.SECONDS,
                    "unit == null").toMillis(1);
            if (progressIntervalMillis > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("interval too large");
            }
            builder.progressInterval = progressIntervalMillis;
            builder.priority = Priority.HIGH;
            builder.allowedNetworkTypes = networkType;
            // The destination uses the same name as the platform path, so one issue URL always
            // maps to one file.
            String filePath = service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" +
                    getDestinationFileName();
            if (new File(filePath).isDirectory()) {
                throw new IllegalArgumentException("destinationFilePath cannot be a directory");
            }
            builder.destinationFilePath = filePath;
            builder.callback = new DownloadProgressListener();
            com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadRequest request = new DownloadRequest(builder);
            request = Preconditions.checkNotNull(request, "request == null");
            int downloadId = -1;
            // The state is looked up by the request's URI. Any state other than INVALID means the
            // URL is already queued, so nothing is added and downloadId stays -1.
            DownloadState downloadState = downloadManager.downloadRequestQueue.state(Uri.parse(request.uri.toString()));
            boolean isOngoing = downloadState != DownloadState.INVALID;
            if (!isOngoing) {
                request.context = downloadManager.context;
                request.downloader = downloadManager.downloader.copy();
                // When the queue refuses the request, -1 is stored instead of an id.
                downloadId = downloadManager.downloadRequestQueue.add(request) ? request.downloadId : -1;
            }

            // The id is stored under the same key that ExtractTask and onEventMainThread look up,
            // with the query cut off for session-token URLs.
            if(issueUrl.indexOf("session_token") != -1){
                String stringUrl = issueUrl.substring(0, issueUrl.indexOf("?"));
                ValueStore.getInstance().putValue(stringUrl, downloadId);
            }
            else{
                ValueStore.getInstance().putValue(issueUrl, downloadId);
            }

        }

        // Returns at once on the bundled path, whose completion is reported later by
        // DownloadProgressListener.
        return null;
    }

    /**
     * Target directory for the extracted issue and for the split downloads.
     */
    String downloadDir;

    /**
     * These handles are kept only so an interrupt during downloadIssue can cancel the running
     * downloads.
     */
    DownloadFutureTask currentTask;
    HashMap<String, DownloadFutureTask> downloadTasks;

    final String userAgent;

    final String issueUrl;

    /**
     * Writes exactly the keys the JSON constructor reads, so a task can be rebuilt after a
     * restart. Returns null if building the JSON fails.
     */
    public final JSONObject saveState() {
        try {
            return new JSONObject().put("issue_url", issueUrl).put("user_agent", userAgent)
                    .put("download_dir", downloadDir).put("progress", new JSONObject()
                            .put("progress", bytesDownloaded).put("total", totalBytes)).put("priority", priority);
        } catch (JSONException e) {
            Logger.error("IssueDownloadTask", "Unable to save state", e);
            return null;
        }
    }

    /**
     * The reason is stored before cancelling, so every isCancelled check that follows reports it.
     * The flag is passed on as mayInterruptIfRunning, and the result is whatever cancel returns.
     */
    public final boolean cancelTask(boolean cancel, int reason) {
        cancelReason = reason;
        return cancel(cancel);
    }

    /**
     * Enqueues the issue on the platform DownloadManager, or picks up a download enqueued earlier.
     * It polls until the download ends, then maps failures to app error codes or extracts the zip
     * into downloadDir.
     */
    private void downloadWithManager() {
        // Check for interrupted download
        SharedPreferences prefs = service.getSharedPreferences("IssueDownloadTask.downloadIds", Context.MODE_PRIVATE);
        // The saved id lets a task rebuilt after a restart keep polling the same platform download
        // instead of enqueuing it again.
        long savedId = prefs.getLong(issueUrl, -1);
        boolean fileError = false;
        String backupFilename = null;
        long id;
        DownloadManager downloadManager = (DownloadManager) service.getSystemService(Service.DOWNLOAD_SERVICE);
        if (savedId == -1) {
            // Session-token URLs are tracked in StringListHolder, and the entry is removed again
            // after a successful extraction.
            if(issueUrl.indexOf("session_token") != -1){
                StringListHolder arr = StringListHolder.getInstance();
                String url = issueUrl;
                arr.items.add(url);
            }

            // Start Download
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(issueUrl));
            // The download is hidden from notifications and the downloads UI, and is written to
            // the same file name the bundled path uses.
            request.addRequestHeader("User-agent", userAgent)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                    .setVisibleInDownloadsUi(false)
                    .setDestinationInExternalFilesDir(service, Environment.DIRECTORY_DOWNLOADS, getDestinationFileName());
            id = downloadManager.enqueue(request);
            // The id is saved right after enqueuing, so an interruption before polling ends can
            // still find it.
            prefs.edit().putLong(issueUrl, id).apply();
        } else {
            id = savedId;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        boolean finished = true;
        int status = DownloadManager.STATUS_PENDING, reason = 0;
        // The loop keeps polling every 500 ms while the status is pending, running or paused. Any
        // other status sets the flag false and ends it. If the cursor has no row, the download is
        // treated as failed.
        while (finished) {
            Cursor c = downloadManager.query(query);
            // Each poll refreshes both byte counters from the row, so saveState stores the
            // platform's own figures.
            if (c.moveToFirst()) {
                bytesDownloaded = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                this.totalBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                // Below API 24 the local file name column is read. From 24 on, the local URI is
                // read and turned into an absolute path.
                if (Build.VERSION.SDK_INT < 24) {
                    backupFilename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                } else {
                    backupFilename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (backupFilename != null) {
                        backupFilename = new File(Uri.parse(backupFilename).getPath()).getAbsolutePath();
                    }
                }
            } else {
                status = DownloadManager.STATUS_FAILED;
            }
            c.close();
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    finished = false;
                    fileError = true;
                    break;
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED:
                    // Progress is reported on every poll while the download is pending or paused
                    // as well as running.
                    service.notifyIssueProgress(issueUrl, bytesDownloaded, totalBytes);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    finished = false;
                    break;
                // An unrecognised status ends polling without fileError, so the outcome then
                // depends on whether a local file name was seen.
                default:
                    finished = false;
                    break;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Logger.warn("IssueDownloadTask", "Issue download interrupted: ", e);
                // An interrupted sleep becomes a cancel, keeping the reason a cancelTask call set
                // (4 when none did). cancel(false) does not interrupt again, and isCancelled()
                // below is now true, so the loop ends.
                cancelTask(false, cancelReason);
            }
            if (isCancelled()) {
                // Only reason 6 forgets the download entirely. Any other reason keeps the saved id
                // and the platform download, so the next task for this URL resumes polling it.
                if (cancelReason == 6) {
                    prefs.edit().remove(issueUrl).apply();
                    downloadManager.remove(id);
                }
                service.notifyIssueError(issueUrl, cancelReason);
                return;
            }
        }

        // The saved id is cleared once polling ends without a cancel, whatever the outcome.
        prefs.edit().remove(issueUrl).apply();
        if (fileError) {
            downloadManager.remove(id);
            int error;
            // Known platform failure reasons map to codes 8 to 14, and every other reason becomes
            // 1.
            switch (reason) {
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    error = 8;
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    error = 9;
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    error = 10;
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    error = 11;
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    error = 12;
                    break;
                case DownloadManager.ERROR_CANNOT_RESUME:
                    error = 13;
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    error = 14;
                    break;
                default:
                    error = 1;
                    break;
            }
            service.notifyIssueError(issueUrl, error);
        } else if (backupFilename == null) {
            downloadManager.remove(id);
            service.notifyIssueError(issueUrl, 1);
        } else {
            try {
                File issueZipFile = new File(backupFilename);
                if (!issueZipFile.exists()) {
                    downloadManager.remove(id);
                    service.notifyIssueError(issueUrl, 1);
                    return;
                }
                service.onExtractionStarted(issueUrl);
                // Extraction and error handling match ExtractTask, except that here the platform
                // download is removed instead of cancelled.
                ZipExtractor.extractZip(issueZipFile, this.downloadDir, service.getApplicationContext());
                FileFilter dirFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                };
                MIBDownloadService.createDownloadMarkers(new File(this.downloadDir, "verticals").listFiles(dirFilter));
            } catch (InterruptedException e) {
                Logger.warn("IssueDownloadTask", "Issue extraction canceled", e);
                downloadManager.remove(id);
                FileUtils.deleteQuietly(new File(this.downloadDir));
                service.notifyIssueError(issueUrl, cancelReason);
                return;
            } catch (ArchiveException |IOException e) {
                Logger.warn("IssueDownloadTask", "Issue extraction failed", e);
                downloadManager.remove(id);
                FileUtils.deleteQuietly(new File(this.downloadDir));
                service.notifyIssueError(issueUrl, 5);
                return;
            }

            // Removing the platform download also deletes its downloaded zip once extraction has
            // succeeded.
            downloadManager.remove(id);
            service.notifyIssueDownloaded(issueUrl);

            // Only the first entry equal to this URL is removed, and the method returns right
            // after.
            if(StringListHolder.getInstance().items.size() > 0){
                for(int i = 0; i < StringListHolder.getInstance().items.size(); i++){
                    String s = StringListHolder.getInstance().items.get(i);
                    if(s.equals(issueUrl)){
                        StringListHolder.getInstance().items.remove(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * The name depends only on the URL's hashCode, which can be negative, giving for example
     * ".download_-42.mib".
     */
    private String getDestinationFileName() {
        return ".download_" + issueUrl.hashCode() + ".mib";
    }

    /**
     * Volatile because cancelTask may write it on another thread while the background thread reads
     * it.
     */
    volatile int cancelReason;

    /**
     * The parameters are not used; all input comes from the fields set by the constructors.
     */
    @Override
    protected Void doInBackground(Void... meh) {
        return downloadIssue();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The task is not removed here when the bundled manager was used. For that path,
        // ExtractTask.onPostExecute removes it once extraction finishes.
        if (downloadManager == null) {
            service.removeIssueDownload(issueUrl);
        }
    }

    /**
     * Runs instead of onPostExecute once the task is cancelled, so the task is removed on every
     * path.
     */
    @Override
    protected void onCancelled(Void result) {
        service.removeIssueDownload(issueUrl);
    }

    /**
     * Received through EventBus on the main thread. It acts only when isKindleDevice and
     * isLollipopOrLater both hold, the only case in which ids are stored in ValueStore.
     */
    public final void onEventMainThread(final CancelDownloadMibEvent mibEvent) {
        if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater()) {

            // Uses the same key rule as downloadIssue, so an event for a session-token URL matches
            // without its query.
            String issueUrlKey = issueUrl.indexOf("session_token") != -1
                    ? issueUrl.substring(0, issueUrl.indexOf("?")) : issueUrl;
            // Only a cancelTask value of 1 whose key matches this issue is handled. Other events
            // are ignored.
            if (mibEvent.getCancelTask() == 1 && issueUrlKey.equals(mibEvent.getIssueUrlKey())) {
                ValueStore valueStore = ValueStore.getInstance();


                Iterator<Map.Entry<String, Integer>> entries = valueStore.values.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Integer> entry = entries.next();
                    if (entry.getKey().equals(mibEvent.getIssueUrlKey())) {
                        // The stored id is taken and its entry removed, so the id is used for one
                        // cancel only.
                        downloadId = entry.getValue();
                        entries.remove();
                        break;
                    }
                }

                // The hasDownload check skips ids the manager does not know, such as the -1 stored
                // when the request was not queued.
                if (downloadManager != null && downloadManager.hasDownload(downloadId)) {
                    downloadManager.cancel(downloadId);
                }
                // The service is told the issue was cancelled even when no matching download was
                // found to cancel.
                service.notifyIssueCancelled(issueUrl);
            }
        }
    }
}
