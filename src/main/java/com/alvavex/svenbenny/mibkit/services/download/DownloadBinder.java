/*
 * Binder handed to bound clients of MIBDownloadService that acts directly on the service's task
 * maps, listener collections and flags. startDownload keeps one IssueDownloadTask per issue URL,
 * either creating and executing it or re-prioritising the existing one. cancelDownload and
 * isDownloading look the task up in the same per-device map. The remaining methods register or
 * drop listeners, wipe the service's bookkeeping or forward a setting.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;

import com.alvavex.svenbenny.mibkit.utils.DownloadManagerHolder;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.ValueStore;

import java.util.Iterator;
import java.util.Map;

public final class DownloadBinder extends Binder {
    public final MIBDownloadService service;

    public DownloadBinder(final MIBDownloadService service) {
        this.service = service;
    }

    public final void startDownload(String issueUrl, String userAgent, String downloadDirectory,
                                    MIBDownloadService.IssueDownloadListener listener) {
        // Resolved before the lookup so that a new task and an existing one are given the same
        // value.
        int priority = service.resolvePriority(issueUrl, true);
        IssueDownloadTask task;

        // Kindle devices on Lollipop or later keep tasks in kindleIssueTasks; all other devices
        // use issueTasks. Lookup and insert must use the same map, or a second task would start
        // for the same URL.
        if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater()) {
            task = service.kindleIssueTasks.get(issueUrl);
        } else {
            task = service.issueTasks.get(issueUrl);
        }

        if (task == null) {
            task = new IssueDownloadTask(service, issueUrl, userAgent, downloadDirectory, priority);
            if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater()) {
                service.kindleIssueTasks.put(issueUrl, task);
            } else {
                service.issueTasks.put(issueUrl, task);
            }
            task.execute();
        } else if (task.priority != priority) {
            task.priority = priority;
            if (task.currentTask != null && task.currentTask.getPriority() != priority) {
                task.currentTask.setPriority(task.priority);
            }

            for (DownloadFutureTask downloadTask : task.downloadTasks.values()) {
                if (!downloadTask.isDone() && !downloadTask.isCancelled() && downloadTask.getPriority() != priority) {
                    downloadTask.setPriority(task.priority);
                }
            }
        }

        // The listener is attached for the URL in both cases, after a new task has already been
        // executed; a null listener is skipped.
        if (listener != null) {
            service.addIssueListener(issueUrl, listener);
        }
    }

    public final void clearAll() {
        // Nothing here cancels a running task, and globalIssueListeners and notification are left
        // untouched.
        service.listenersByUrl.clear();
        service.listenersByVertical.clear();
        service.issueListenersByUrl.clear();
        service.issueDirectories.clear();
        service.issueTasks.clear();
        service.kindleIssueTasks.clear();
        service.issueStates.clear();
        service.priorities.clear();
    }

    public final void cancelDownload(String issueUrl) {
        IssueDownloadTask task;
        if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater()) {
            task = this.service.kindleIssueTasks.get(issueUrl);
            if (task != null && !task.isCancelled()) {
                // Takes the stored download id for this URL from ValueStore and removes the entry,
                // under the key IssueDownloadTask stores it with (the query dropped when it holds
                // a session_token). If no entry matches, task.downloadId keeps its earlier value.
                Iterator<Map.Entry<String, Integer>> iter = ValueStore.getInstance().values.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Integer> entry = iter.next();
                    // For example, "issue.zip?session_token=t" is matched against the key
                    // "issue.zip", while a URL without session_token is matched as is.
                    if (entry.getKey().equals(issueUrl.indexOf("session_token") != -1 ? issueUrl.substring(0, issueUrl.indexOf("?")) : issueUrl)) {
                        task.downloadId = entry.getValue().intValue();
                        iter.remove();
                        break;
                    }
                }
                // The DownloadManager is fetched lazily with the task's own user agent and
                // application context.
                if (task.downloadManager == null) {
                    task.downloadManager = DownloadManagerHolder
                            .getInstance(task.userAgent, task.service.getApplicationContext()).downloadManager;
                }
                // cancel is called only for an id the manager still knows.
                if (task.downloadManager.hasDownload(task.downloadId)) {
                    task.downloadManager.cancel(task.downloadId);
                }
                task.service.removeIssueDownload(task.issueUrl);
                // Code 6 is the same code cancelTask receives below.
                task.service.notifyIssueError(task.issueUrl, 6);
            }

        } else {
            task = this.service.issueTasks.get(issueUrl);
        }
        // Both branches reach this check, so on the first branch cancelTask also runs unless the
        // steps above left the task cancelled.
        if (task != null && !task.isCancelled()) {
            task.cancelTask(true, 6);
        }
    }

    public final void attachListener(String issueUrl, MIBDownloadService.IssueDownloadListener listener) {
        this.service.addIssueListener(issueUrl, listener);
    }

    public final void addListener(MIBDownloadService.IssueDownloadListener listener) {
        this.service.globalIssueListeners.add(listener);
    }

    public final boolean removeListener(MIBDownloadService.IssueDownloadListener listener) {
        return this.service.globalIssueListeners.remove(listener);
    }

    /**
     * Installs a new notifier of this class for the service's downloads; true when one is set.
     */
    public final boolean isActive(Class<? extends DownloadNotification> notificationClass) {
        return this.service.createNotifier(notificationClass);
    }

    public final DownloadNotification getCurrentTask() {
        return this.service.notification;
    }

    /**
     * Presence in the per-device map is the answer; the task's own state is not consulted.
     */
    public final boolean isDownloading(String issueUrl) {
        IssueDownloadTask task;
        if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater()) {
            task = this.service.kindleIssueTasks.get(issueUrl);
            return task != null;
        } else {
            task = this.service.issueTasks.get(issueUrl);
            return task != null;
        }
    }

    public final void setUseSplitDownloads(boolean useSplitDownloads) {
        this.service.useSplitDownloads = useSplitDownloads;
    }
}
