/*
 * Runs as a started and bound Android service that queues metadata and vertical downloads on a
 * priority executor, tracks whole-issue download tasks, and reports events to registered listeners
 * and an optional notification object. Callers enqueue work through startDownload or
 * startVerticalDownload. A running or queued task with the same target is reused, and listeners
 * are filed by URL, or by URL plus vertical id. Completion, error, progress and cancel reports are
 * each delivered on a short-lived thread of their own. Connectivity changes pause and resume the
 * executor. On task removal and on destroy, the queue, issue task states and notifier are written
 * to SharedPreferences, and onCreate reads them back, clears them and restarts the work.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;

import remote.zip.download.DownloadItem;
import remote.zip.download.Downloader;

import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.PausableThreadPoolExecutor;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements the executor's idle callback so that a drained queue can stop the service through
 * onIdle.
 */
public class MIBDownloadService extends Service implements DownloadExecutor.IdleCallback {

    public static final String TAG = MIBDownloadService.class.getSimpleName();
    /**
     * Holds only the suffix; getDeleteNotificationAction puts the package name in front to form
     * the action that onCreate registers.
     */
    private static final String DELETE_NOTIFICATION_ACTION = MIBDownloadService.class.getSimpleName() + ".actions.DELETE_NOTIFICATION";
    /**
     * Acts only when the state changes, using the connected field as the last state seen, so
     * repeated broadcasts with the same state do nothing. Unlike isNetworkConnected, this test
     * does not also require DetailedState.CONNECTED.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager)MIBDownloadService.this.getSystemService("connectivity");
            boolean isConnected = false;
            if(connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if(activeNetwork != null && activeNetwork.isConnected()) {
                    isConnected = true;
                }
            }

            // Each branch updates connected before touching the executor, so the next broadcast is
            // compared against the new state.
            if(isConnected && !MIBDownloadService.this.connected) {
                MIBDownloadService.this.connected = true;
                MIBDownloadService.this.resumeExecutor();
            } else if(!isConnected && MIBDownloadService.this.connected) {
                MIBDownloadService.this.connected = false;
                MIBDownloadService.this.pauseExecutor();
            }

        }
    };
    /**
     * Listeners for metadata downloads, keyed by download URL. notifyComplete and notifyError
     * remove the whole set, so each registration hears a single outcome.
     */
    ConcurrentHashMap<String, CopyOnWriteArraySet<MIBDownloadService.DownloadListener>> listenersByUrl = new ConcurrentHashMap();
    /**
     * Listeners for vertical downloads, keyed by the plain concatenation issueUrl + verticalId,
     * for example "issue/a" and "v1" give "issue/av1". notifyVerticalError removes the set.
     */
    public ConcurrentHashMap<String, CopyOnWriteArraySet<MIBDownloadService.DownloadListener>> listenersByVertical = new ConcurrentHashMap();
    /**
     * Issue-level listeners per issue URL. The notify methods read these sets with get and never
     * remove them, so they keep hearing later events for that issue.
     */
    ConcurrentHashMap<String, CopyOnWriteArraySet<MIBDownloadService.IssueDownloadListener>> issueListenersByUrl = new ConcurrentHashMap();
    /**
     * Listeners told about every issue. The notifyIssue methods add them after the per-issue
     * listeners.
     */
    Set<MIBDownloadService.IssueDownloadListener> globalIssueListeners = new CopyOnWriteArraySet();
    /**
     * Backs the saved snapshot; assigned in onCreate, so saveState depends on onCreate having run.
     */
    private SharedPreferences prefs;
    /**
     * Passes one as both pool sizes and a zero keep-alive. The PriorityBlockingQueue gets no
     * comparator, so what it holds must be Comparable and is taken in that order.
     */
    private DownloadExecutor executor = new DownloadExecutor(this, 1, 1, 0L, TimeUnit.SECONDS, new PriorityBlockingQueue());
    /**
     * Kept next to notification so that saveState can store the class name and onCreate can
     * rebuild the notifier by reflection.
     */
    private Class<? extends DownloadNotification> notifierClass;
    /**
     * Last network state seen. onCreate sets it from isNetworkConnected, and afterwards it changes
     * only on a transition.
     */
    private boolean connected;
    /**
     * Stays null until createNotifier runs or onCreate restores a notifier; every notify method
     * checks it for null first.
     */
    DownloadNotification notification;
    /**
     * Caches one Downloader per issue URL; getIssueDirectory fills it on first use.
     */
    ConcurrentHashMap<String, Downloader> issueDirectories;
    /**
     * Issue tasks by issue URL. The MibUtils device and version checks choose between this map and
     * kindleIssueTasks, and onCreate, onUnbind, shouldStop, saveState and removeIssueDownload all
     * make the same choice.
     */
    ConcurrentHashMap<String, IssueDownloadTask> issueTasks;
    ConcurrentHashMap<String, IssueDownloadTask> kindleIssueTasks;
    boolean started;
    boolean useSplitDownloads;
    /**
     * Caches the parsed remote directory listing per issue URL, filled by getIssueState. A failure
     * is not stored, so the next call tries again.
     */
    ConcurrentHashMap<String, DownloadState2> issueStates;
    /**
     * Issue priorities by issue URL, as handed out by resolvePriority. Values only go down from
     * Integer.MAX_VALUE and stop at 0.
     */
    ConcurrentHashMap<String, Integer> priorities;
    /**
     * Passes the delete-notification broadcast's extras to the current notification object; does
     * nothing when there is none.
     */
    private final BroadcastReceiver deleteNotificationReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if(MIBDownloadService.this.notification != null) {
                Bundle extras = intent.getExtras();
                // handleIntent never receives null from here; a broadcast without extras gets an
                // empty Bundle instead.
                if(extras == null) {
                    extras = new Bundle();
                }

                MIBDownloadService.this.notification.handleIntent(context, extras);
            }

        }
    };
    /**
     * The same binder object is returned from every onBind call.
     */
    private final IBinder binder = new DownloadBinder(this);
    /**
     * True between onBind and onUnbind; shouldStop refuses to stop the service while it is set.
     */
    private boolean bound = false;

    /**
     * Registers this service as the executor's idle callback so that onIdle can stop it once the
     * work runs out.
     */
    public MIBDownloadService() {
        this.executor.idleCallback = this;
        this.issueDirectories = new ConcurrentHashMap();
        this.issueTasks = new ConcurrentHashMap();
        this.kindleIssueTasks = new ConcurrentHashMap();
        this.issueStates = new ConcurrentHashMap();
        this.priorities = new ConcurrentHashMap();
        this.started = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Marks a client as bound so the idle and task-removal checks keep the service alive.
        this.bound = true;
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the flag before the stop test. On the device branch, the inlined condition is the
        // same one shouldStop checks for that branch.
        this.bound = false;
        if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater()) {
            if (!this.bound && !this.executor.hasQueuedWork() && this.kindleIssueTasks.size() <= 0) {
                this.stopSelf();
            }
        }
        else if(this.shouldStop()) {
            this.stopSelf();
        }

        return super.onUnbind(intent);
    }

    /**
     * Joins the package name, a dot and the suffix. For example, package "pkg" gives
     * "pkg.MIBDownloadService.actions.DELETE_NOTIFICATION". onCreate registers the receiver for
     * this exact string, so senders need to build it with this method.
     */
    public static String getDeleteNotificationAction(Context ctx) {
        return ctx.getPackageName() + "." + DELETE_NOTIFICATION_ACTION;
    }


    @Override
    public void onCreate() {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = this.getSharedPreferences("MIBDownloadService", 0);
        String savedQueue = this.prefs.getString("queue", (String)null);
        String savedNotifier = this.prefs.getString("notifier", (String)null);
        String savedIssueStates = this.prefs.getString("issue_download_states", (String)null);
        String savedNotifierClass = this.prefs.getString("notifier_class", (String)null);
        // All four saved values are read into locals before the store is cleared, so each snapshot
        // is used once. If restoring fails or the process dies during restore, the next start does
        // not replay the same snapshot.
        this.prefs.edit().clear().apply();
        // Restores the notifier only when the stored class is a DownloadNotification subtype. A
        // failure is logged and leaves notification null, which the later steps allow.
        if(!TextUtils.isEmpty(savedNotifierClass)) {
            try {
                Class notificationBaseClass = DownloadNotification.class;
                Class restoredClass = Class.forName(savedNotifierClass);
                if(notificationBaseClass.isAssignableFrom(restoredClass)) {
                    this.notifierClass = restoredClass;
                    Logger.debug(TAG, "Recreating notifier as " + restoredClass.getSimpleName());
                    this.notification = (DownloadNotification)restoredClass.newInstance();
                } else {
                    Logger.warn(TAG, "Notifier class not assignable from DownloadNotifier");
                }
            } catch (ClassNotFoundException e) {
                Logger.error(TAG, "Unable to recreate notifier", e);
            } catch (InstantiationException e) {
                Logger.error(TAG, "Unable to recreate notifier", e);
            } catch (IllegalAccessException e) {
                Logger.error(TAG, "Unable to recreate notifier", e);
            }
        } else {
            Logger.info(TAG, "No notifier class to restore");
        }

        // The saved queue is replayed through restoreQueue; a JSON error drops the whole queue.
        if(!TextUtils.isEmpty(savedQueue)) {
            try {
                this.restoreQueue(new DownloadQueue(savedQueue));
            } catch (JSONException e) {
                Logger.error(TAG, "Unable to recreate queue", e);
            }
        }

        // Each saved issue state becomes a new task, stored under its issueUrl in the map for this
        // device branch and started right away. A JSON error ends the loop: tasks built before the
        // bad element keep running and the rest are lost.
        if(!TextUtils.isEmpty(savedIssueStates)) {
            try {
                JSONArray issueStatesJson = new JSONArray(savedIssueStates);

                for(int index = 0; index < issueStatesJson.length(); ++index) {
                    IssueDownloadTask task = new IssueDownloadTask(this, issueStatesJson.getJSONObject(index));
                    if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater()){
                        this.kindleIssueTasks.put(task.issueUrl, task);
                    }
                    else {
                        this.issueTasks.put(task.issueUrl, task);
                    }
                    task.execute(new Void[0]);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "Unable to restore issue downloads", e);
            }
        }

        // Notifier data is loaded after restoreQueue has run, so the onStart calls made while the
        // queue is replayed reach a notifier that has not yet read its saved JSON.
        if(this.notification != null && !TextUtils.isEmpty(savedNotifier)) {
            try {
                this.notification.fromJson(new JSONObject(savedNotifier));
            } catch (JSONException e) {
                Logger.error(TAG, "Unable to recreate notifier data", e);
            }
        }

        // The receivers are registered last, after connected holds the current state, so the first
        // broadcast is compared against that state.
        this.connected = this.isNetworkConnected();
        this.registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.registerReceiver(this.deleteNotificationReceiver, new IntentFilter(getDeleteNotificationAction(this)));
    }

    @Override
    public final void onIdle() {
        if(this.shouldStop()) {
            this.stopSelf();
        }

    }

    @Override
    public void onTaskRemoved(Intent intent) {
        this.saveState();
        if(this.shouldStop()) {
            this.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(this.connectivityReceiver);
        this.unregisterReceiver(this.deleteNotificationReceiver);
        this.saveState();
    }

    /**
     * The test and the task map both depend on the same MibUtils device and version checks used
     * everywhere else in the class.
     */
    private boolean shouldStop() {
        if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater()) {
            return !this.bound && !this.executor.hasQueuedWork() && this.kindleIssueTasks.size() <= 0;
        }
        else {
            return !this.bound && !this.executor.hasQueuedWork() && this.issueTasks.size() <= 0;
        }
    }

    private void saveState() {
        // Gathers unfinished work from two places: tasks the executor is running now, and the
        // waiting tasks that shutdownNow returns.
        List<Runnable> pending = new ArrayList<>();
        Iterator runningIterator = this.executor.running.iterator();

        while(runningIterator.hasNext()) {
            Class futureTaskClass = DownloadFutureTask.class;
            Runnable runnable = (Runnable)runningIterator.next();
            // Keeps only DownloadFutureTask items that are neither done nor cancelled; other
            // runnable types in running are skipped.
            if(futureTaskClass.isInstance(runnable)) {
                DownloadFutureTask futureTask = (DownloadFutureTask)runnable;
                if(!futureTask.isDone() && !futureTask.isCancelled()) {
                    pending.add(runnable);
                }
            }
        }

        // The waiting tasks are appended after the running ones, so the saved list holds running
        // work first.
        pending.addAll(this.executor.shutdownNow());
        JSONArray issueStatesJson = new JSONArray();
        Iterator taskIterator;
        IssueDownloadTask task;
        JSONObject taskState;
        // Each issue task's state is saved, and then the loop's update step cancels that task with
        // the arguments true and 7. A task whose saveState returns null is cancelled without being
        // saved. Tasks are not removed from the map here.
        if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater()) {
            for (taskIterator = this.kindleIssueTasks.values().iterator(); taskIterator.hasNext(); task.cancelTask(true, 7)) {
                task = (IssueDownloadTask)taskIterator.next();
                taskState = task.saveState();
                if(taskState != null) {
                    issueStatesJson.put(taskState);
                }
            }
        }
        else {
            for (taskIterator = this.issueTasks.values().iterator(); taskIterator.hasNext(); task.cancelTask(true, 7)) {
                task = (IssueDownloadTask) taskIterator.next();
                taskState = task.saveState();
                if(taskState != null) {
                    issueStatesJson.put(taskState);
                }
            }
        }


        SharedPreferences.Editor editor = this.prefs.edit();
        // Keys are only put, never removed. If saveState runs twice in one lifetime, for example
        // onTaskRemoved and then onDestroy, a key skipped the second time keeps the value from the
        // first run.
        if(issueStatesJson.length() > 0) {
            editor.putString("issue_download_states", issueStatesJson.toString());
        }

        if(!pending.isEmpty()) {
            // Entries keep the order of pending, running tasks first. restoreQueue enqueues them
            // in that order, and after that their stored priorities decide the order.
            List<DownloadQueue.QueueEntry> entries = new ArrayList<>(pending.size());
            Iterator pendingIterator = pending.iterator();

            while(pendingIterator.hasNext()) {
                Class futureTaskClass = DownloadFutureTask.class;
                Runnable runnable = (Runnable)pendingIterator.next();
                if(futureTaskClass.isInstance(runnable)) {
                    DownloadFutureTask futureTask = (DownloadFutureTask)runnable;
                    // Running tasks that finished between the first scan and this one are dropped
                    // here.
                    if(!futureTask.isDone()) {
                        DownloadRunnable downloadTask = futureTask.task;
                        DownloadQueue.QueueEntry entry = new DownloadQueue.QueueEntry();
                        // Type 0 marks a metadata download and type 1 a vertical download with its
                        // id; restoreQueue maps them back the same way. Any other runnable keeps
                        // QueueEntry's default type, and restoreQueue replays an entry only when
                        // its type is 0 or 1.
                        if(MetadataDownloadRunnable.class.isInstance(downloadTask)) {
                            entry.type = 0;
                        } else if(VerticalDownloadRunnable.class.isInstance(downloadTask)) {
                            entry.type = 1;
                            entry.vertical = ((VerticalDownloadRunnable)downloadTask).vertical;
                        }

                        entry.url = downloadTask.url;
                        entry.userAgent = downloadTask.userAgent;
                        entry.downloadDirectory = downloadTask.downloadDirectory;
                        // Stores the combined 64-bit priority, not the caller's int, so a restore
                        // does not need the issue priority map.
                        entry.priority = futureTask.priority;
                        entries.add(entry);
                    }
                } else {
                    Logger.debug(TAG, "Queue item was not a DownloadFutureTask, it was: " + runnable.getClass().getSimpleName());
                }
            }

            DownloadQueue queue = new DownloadQueue();
            queue.entries = entries;
            Logger.info(TAG, "Saving queue: " + queue);

            try {
                editor.putString("queue", queue.toJson().toString());
            } catch (JSONException e) {
                Logger.error(TAG, "Unable to save queue", e);
            }
        }

        // Notifier data is written only when both the class and the instance exist, because
        // onCreate needs the class name to rebuild the notifier before loading its data.
        if(this.notifierClass != null && this.notification != null) {
            editor.putString("notifier", this.notification.toJson().toString());
            editor.putString("notifier_class", this.notifierClass.getName());
        }

        // commit writes synchronously and returns success, unlike apply. A failure is only logged,
        // and the snapshot is lost.
        boolean committed = editor.commit();
        if(!committed) {
            Logger.warn(TAG, "Failed to save state");
        }

    }

    /**
     * A stricter test than the receiver's: the active network must pass isConnected and also
     * report DetailedState.CONNECTED. A missing ConnectivityManager or a missing active network
     * counts as disconnected.
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService("connectivity");
        if(connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork != null && activeNetwork.isConnected()) {
                NetworkInfo.DetailedState detailedState = activeNetwork.getDetailedState();
                if(detailedState == NetworkInfo.DetailedState.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses the same transition rule as the connectivity receiver, for callers that learn the
     * network state some other way; an unchanged state does nothing.
     */
    final void updateNetworkState(boolean networkState) {
        if (connected != networkState) {
            connected = networkState;
            if (connected) {
                resumeExecutor();
                return;
            }
            pauseExecutor();
        }
    }

    /**
     * Clears paused under pauseLock and signals every thread waiting on the resumed condition. The
     * check outside the lock skips locking when the executor is not paused.
     */
    protected final void resumeExecutor() {
        if (this.executor.paused) {
            PausableThreadPoolExecutor pausable = this.executor;
            pausable.pauseLock.lock();

            try {
                pausable.paused = false;
                pausable.resumed.signalAll();
            } finally {
                pausable.pauseLock.unlock();
            }
        }

    }

    /**
     * Only sets the paused flag under the lock. No thread is signalled, and this method does not
     * stop work that is already running.
     */
    protected final void pauseExecutor() {
        if (!this.executor.paused) {
            PausableThreadPoolExecutor pausable = this.executor;
            pausable.pauseLock.lock();

            try {
                pausable.paused = true;
            } finally {
                pausable.pauseLock.unlock();
            }
        }

    }

    /**
     * The result only tells whether some notification object is set afterwards. A failed
     * instantiation is logged and leaves any earlier instance in place, while notifierClass is
     * already replaced.
     */
    final boolean createNotifier(Class<? extends DownloadNotification> notifierClass) {
        this.notifierClass = notifierClass;

        try {
            this.notification = (DownloadNotification)this.notifierClass.newInstance();
        } catch (InstantiationException e) {
            Logger.error(TAG, "Unable to create notifier", e);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "Unable to create notifier", e);
        }

        return this.notification != null;
    }

    /**
     * Returns the cached listing for issueUrl, or builds one from the remote directory read
     * through the issue's Downloader and caches it. Returns null, without caching, when the
     * Downloader cannot be made or the listing comes back null.
     */
    final DownloadState2 getIssueState(String issueUrl, String userAgent) {
        DownloadState2 state = (DownloadState2)this.issueStates.get(issueUrl);
        if(state == null) {
            Downloader directory = this.getIssueDirectory(issueUrl, userAgent);
            if(directory != null) {
                ArrayList<DownloadItem> entries = directory.readDirectory();
                if(entries != null) {
                    state = new DownloadState2();
                    // Each name is tested against the patterns in a fixed order, and the first
                    // match wins. For example, "verticals/abc/vertical.xml" would also match
                    // verticalContentPattern but is taken as vertical XML first. A thumbnail that
                    // is not jpg or png matches neither the thumbnail pattern nor, because of the
                    // lookahead, the content pattern, so it is ignored along with names matching
                    // no pattern.
                    Pattern thumbnailPattern = Pattern.compile("^verticals/[^/]+/thumbnails/.*\\.(?i)(jpg|png)$");
                    Pattern verticalContentPattern = Pattern.compile("^verticals/([^/]+)/(?!thumbnails/).+");
                    Pattern issueXmlPattern = Pattern.compile("^issue\\.xml$");
                    Pattern verticalXmlPattern = Pattern.compile("^verticals/[^/]+/vertical.xml$");
                    Pattern metadataPattern = Pattern.compile("^metadata\\.zip$");
                    Iterator iterator = entries.iterator();

                    while(iterator.hasNext()) {
                        DownloadItem entry = (DownloadItem)iterator.next();
                        String name = entry.getName();
                        if(issueXmlPattern.matcher(name).matches()) {
                            // The issue.xml entry goes to current; a later entry with the same
                            // name replaces it.
                            state.current = entry;
                        } else if(verticalXmlPattern.matcher(name).matches()) {
                            // Takes the vertical id between "verticals/" and the last separator:
                            // for "verticals/abc/vertical.xml", start is 10, end is 13, and the id
                            // is "abc". This relies on File.separator being "/", as the patterns
                            // also do.
                            int start = name.lastIndexOf("verticals/") + "verticals/".length();
                            int end = name.lastIndexOf(File.separator);
                            String verticalId = name.substring(start, end);
                            state.byUrl.put(verticalId, entry);
                        } else if(metadataPattern.matcher(name).matches()) {
                            // metadata.zip goes to last.
                            state.last = entry;
                        } else if(thumbnailPattern.matcher(name).matches()) {
                            // Thumbnails from every vertical go into the one shared list, all.
                            state.all.add(entry);
                        } else {
                            // Other vertical files are grouped by the captured vertical id in
                            // listing order; for example, "verticals/abc/page1.html" is added to
                            // the list under "abc".
                            Matcher matcher = verticalContentPattern.matcher(name);
                            if(matcher.matches()) {
                                String verticalId = matcher.group(1);
                                ArrayList verticalEntries = (ArrayList)state.byVertical.get(verticalId);
                                if(verticalEntries == null) {
                                    verticalEntries = new ArrayList();
                                    state.byVertical.put(verticalId, verticalEntries);
                                }

                                verticalEntries.add(entry);
                            }
                        }
                    }
                } else {
                    Logger.warn(TAG, "pinch returned a null directory");
                    state = null;
                }
            } else {
                state = null;
            }

            if(state == null) {
                Logger.warn(TAG, "Unable to fetch issue directory");
                return null;
            }

            // Only a listing that was built successfully is cached.
            this.issueStates.put(issueUrl, state);
        }

        return state;
    }

    /**
     * Replays the saved entries with null listeners. entry.priority is already combined, so it
     * goes straight to the enqueue methods; the start methods would pack it a second time. A null
     * entries list does nothing.
     */
    private void restoreQueue(DownloadQueue queue) {
        List entries = queue.entries;
        if(entries != null) {
            Iterator iterator = entries.iterator();

            while(iterator.hasNext()) {
                DownloadQueue.QueueEntry entry = (DownloadQueue.QueueEntry)iterator.next();
                if(entry.type == 0) {
                    this.enqueueMetadataDownload(entry.url, entry.userAgent, entry.downloadDirectory, (DownloadListener)null, entry.priority);
                } else if(entry.type == 1) {
                    this.enqueueVerticalDownload(entry.url, entry.userAgent, entry.downloadDirectory, entry.vertical, (DownloadListener)null, entry.priority);
                }
            }
        }

    }

    /**
     * Drops this issue's task from the map for the device branch, then stops the service if
     * nothing else is left to do.
     */
    final void removeIssueDownload(String issueUrl) {
        if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater())
            this.kindleIssueTasks.remove(issueUrl);
        else
            this.issueTasks.remove(issueUrl);
        if(this.shouldStop()) {
            this.stopSelf();
        }
    }

    /**
     * Creates the set for issueUrl + verticalId on first use, then adds the listener. Adding the
     * same listener again has no effect, because the set holds each listener once.
     */
    public final void addVerticalListener(String issueUrl, String verticalId, MIBDownloadService.DownloadListener listener) {
        CopyOnWriteArraySet verticalListenerSet = (CopyOnWriteArraySet)this.listenersByVertical.get(issueUrl + verticalId);
        if(verticalListenerSet == null) {
            verticalListenerSet = new CopyOnWriteArraySet();
            this.listenersByVertical.put(issueUrl + verticalId, verticalListenerSet);
        }

        verticalListenerSet.add(listener);
    }

    /**
     * Same first-use pattern as addVerticalListener, keyed by issue URL alone.
     */
    final void addIssueListener(String issueUrl, MIBDownloadService.IssueDownloadListener issueListener) {
        CopyOnWriteArraySet issueListenerSet = (CopyOnWriteArraySet)this.issueListenersByUrl.get(issueUrl);
        if(issueListenerSet == null) {
            issueListenerSet = new CopyOnWriteArraySet();
            this.issueListenersByUrl.put(issueUrl, issueListenerSet);
        }

        issueListenerSet.add(issueListener);
    }

    /**
     * Packs the issue's priority and the item priority into one long and enqueues a metadata
     * download. Because create is false, an issue without an assigned priority counts as 0.
     * Example: issue priority 3 and item priority 5 give 3 * 2^32 + 5 = 12884901893. The mask
     * keeps a negative item priority out of the upper half: -1 becomes 4294967295.
     */
    final DownloadFutureTask startDownload(String url, String userAgent, String downloadDirectory, MIBDownloadService.DownloadListener listener, int priority) {
        int issuePriority = this.resolvePriority(url, false);
        // Upper 32 bits hold the issue priority, lower 32 bits the item priority.
        long combinedPriority = (long)priority & 4294967295L | (long) issuePriority << 32;
        return this.enqueueMetadataDownload(url, userAgent, downloadDirectory, listener, combinedPriority);
    }

    /**
     * Before creating a task, looks for an existing metadata task with the same URL: first in the
     * running set, then in the queue, matching on MetadataDownloadRunnable and getUrl.
     */
    private DownloadFutureTask enqueueMetadataDownload(String url, String userAgent, String downloadDirectory, MIBDownloadService.DownloadListener listener, long priority) {
        DownloadExecutor downloadExecutor = this.executor;
        Iterator runningIterator = downloadExecutor.running.iterator();

        DownloadFutureTask futureTask;
        DownloadRunnable downloadTask;
        Class metadataClass;
        // The do-while loops leave futureTask at the match, or at null when the queue scan finds
        // nothing.
        do {
            if(!runningIterator.hasNext()) {
                Iterator queuedIterator = downloadExecutor.getQueue().iterator();

                do {
                    if(!queuedIterator.hasNext()) {
                        futureTask = null;
                        break;
                    }

                    metadataClass = MetadataDownloadRunnable.class;
                    futureTask = (DownloadFutureTask)queuedIterator.next();
                    downloadTask = futureTask.task;
                }
                while(!metadataClass.isInstance(downloadTask) || !url.equals(downloadTask.getUrl()));
                break;
            }

            metadataClass = MetadataDownloadRunnable.class;
            futureTask = (DownloadFutureTask)runningIterator.next();
            downloadTask = futureTask.task;
        }
        while(!metadataClass.isInstance(downloadTask) || !url.equals(downloadTask.getUrl()));

        // A new task gets a cache directory derived from downloadDirectory and goes to the
        // executor. A task that was found only has its priority field replaced.
        if(futureTask == null) {
            futureTask = new DownloadFutureTask(new MetadataDownloadRunnable(this, url, userAgent, downloadDirectory, this.cacheDirFor(downloadDirectory)), priority);
            this.enqueue(futureTask);
        } else if(futureTask.priority != priority) {
            futureTask.priority = priority;
        }

        // A null listener, as restoreQueue passes, registers nothing.
        if(listener != null) {
            CopyOnWriteArraySet listeners = (CopyOnWriteArraySet)this.listenersByUrl.get(url);
            if(listeners == null) {
                listeners = new CopyOnWriteArraySet();
                this.listenersByUrl.put(url, listeners);
            }

            listeners.add(listener);
        }

        // onStart is sent on every call, including when an existing task was reused.
        if(this.notification != null) {
            this.notification.onStart(this, new DownloadNotification.DownloadKey(0, url, priority));
        }

        return futureTask;
    }

    /**
     * Uses the same packing as startDownload, with the issue priority widened to long before the
     * shift. Example: issue priority 0 and item priority 7 give 7.
     */
    public final DownloadFutureTask startVerticalDownload(String url, String userAgent, String downloadDirectory, String verticalId, MIBDownloadService.DownloadListener listener, int priority) {
        long issuePriority = (long) this.resolvePriority(url, false);
        // Upper 32 bits hold the issue priority, lower 32 bits the item priority.
        long combinedPriority = (long)priority & 4294967295L | issuePriority << 32;
        return this.enqueueVerticalDownload(url, userAgent, downloadDirectory, verticalId, listener, combinedPriority);
    }

    /**
     * Reuses a running or queued vertical task only when both its URL and its vertical id match.
     * Otherwise it follows the same steps as enqueueMetadataDownload, with the listener filed
     * under issueUrl + verticalId.
     */
    final DownloadFutureTask enqueueVerticalDownload(String url, String userAgent, String downloadDirectory, String verticalId, MIBDownloadService.DownloadListener listener, long priority) {
        DownloadExecutor downloadExecutor = this.executor;
        Iterator runningIterator = downloadExecutor.running.iterator();

        DownloadFutureTask futureTask;
        while(true) {
            if(!runningIterator.hasNext()) {
                Iterator queuedIterator = downloadExecutor.getQueue().iterator();

                // This inner loop ends with futureTask at a matching queued task, or at null once
                // the queue is used up.
                while(true) {
                    if(!queuedIterator.hasNext()) {
                        futureTask = null;
                        break;
                    }

                    Class verticalClass = VerticalDownloadRunnable.class;
                    futureTask = (DownloadFutureTask)queuedIterator.next();
                    if(verticalClass.isInstance(futureTask.task)) {
                        VerticalDownloadRunnable verticalTask = (VerticalDownloadRunnable)futureTask.task;
                        if(url.equals(verticalTask.getUrl()) && verticalId.equals(verticalTask.vertical)) {
                            break;
                        }
                    }
                }
                break;
            }

            Class verticalClass = VerticalDownloadRunnable.class;
            futureTask = (DownloadFutureTask)runningIterator.next();
            // Running items of other runnable types are skipped.
            if(!verticalClass.isInstance(futureTask.task)) {
                continue;
            }

            VerticalDownloadRunnable verticalTask = (VerticalDownloadRunnable)futureTask.task;
            if(url.equals(verticalTask.getUrl()) && verticalId.equals(verticalTask.vertical)) {
                break;
            }
        }

        if(futureTask == null) {
            futureTask = new DownloadFutureTask(new VerticalDownloadRunnable(this, url, userAgent, downloadDirectory, this.cacheDirFor(downloadDirectory), verticalId), priority);
            this.enqueue(futureTask);
        } else if(futureTask.priority != priority) {
            futureTask.priority = priority;
        }

        if(listener != null) {
            this.addVerticalListener(url, verticalId, listener);
        }

        if(this.notification != null) {
            this.notification.onStart(this, new DownloadNotification.DownloadKey(1, url, verticalId, priority));
        }

        return futureTask;
    }

    /**
     * Removes this URL's listeners and tells them once, on a new thread that works from a copy.
     * Issue listeners for the same URL are also told of issue completion but stay registered. The
     * notification gets onFinish with key kind 0.
     */
    final void notifyComplete(String url) {
        CopyOnWriteArraySet listeners = (CopyOnWriteArraySet)this.listenersByUrl.remove(url);
        ArrayList listenerCopy;
        if(listeners != null) {
            listenerCopy = new ArrayList(listeners);
            (new MIBDownloadService.CompletedNotifierThread(url, listenerCopy)).start();
        }

        listeners = (CopyOnWriteArraySet)this.issueListenersByUrl.get(url);
        if(listeners != null) {
            listenerCopy = new ArrayList(listeners);
            (new MIBDownloadService.IssueNotifierThread(url, listenerCopy)).start();
        }

        if(this.notification != null) {
            this.notification.onFinish(this, new DownloadNotification.DownloadKey(0, url));
        }

    }

    /**
     * Removes the URL's listeners and reports the error on a new thread. The CopyOnWriteArraySet
     * is passed as is, and its iterator works on a snapshot. Issue listeners are not told.
     */
    final void notifyError(String url, int errorCode) {
        CopyOnWriteArraySet listeners = (CopyOnWriteArraySet)this.listenersByUrl.remove(url);
        if(listeners != null) {
            (new MIBDownloadService.StatusNotifierThread(url, listeners, errorCode)).start();
        }

        if(this.notification != null) {
            this.notification.onStateChanged(this, new DownloadNotification.DownloadKey(0, url), errorCode);
        }

    }

    /**
     * Works like notifyError for the vertical's combined key; the notification key carries kind 1
     * and the vertical id.
     */
    final void notifyVerticalError(String url, String verticalId, int errorCode) {
        CopyOnWriteArraySet listeners = (CopyOnWriteArraySet)this.listenersByVertical.remove(url + verticalId);
        if(listeners != null) {
            (new MIBDownloadService.StatusNotifierThread(url, listeners, errorCode)).start();
        }

        if(this.notification != null) {
            this.notification.onStateChanged(this, new DownloadNotification.DownloadKey(1, url, verticalId), errorCode);
        }

    }

    /**
     * Per-issue listeners come first, then global ones, in a list rather than a set, so a listener
     * registered in both is told twice. CompletedNotifierThread calls onComplete, not
     * onIssueComplete.
     */
    final void notifyIssueDownloaded(String issueUrl) {
        ArrayList listeners = new ArrayList();
        Collection issueListeners = (Collection)this.issueListenersByUrl.get(issueUrl);
        if(issueListeners != null) {
            listeners.addAll(issueListeners);
        }

        listeners.addAll(this.globalIssueListeners);
        if(listeners.size() > 0) {
            (new MIBDownloadService.CompletedNotifierThread(issueUrl, listeners)).start();
        }

        if(this.notification != null) {
            this.notification.onFinish(this, new DownloadNotification.DownloadKey(2, issueUrl));
        }
        DownloadedIssuesEvent event = new DownloadedIssuesEvent();
        event.mDownloadedIssuesButton = 1;
        // Posted on the calling thread after the listener thread has started, so bus subscribers
        // may run before or after the listeners.
        EventBus.getDefault().post(event);

    }

    /**
     * Global listeners come first here, the reverse of the notifyIssue methods; a listener in both
     * groups is called twice.
     */
    final void onExtractionStarted(String issueUrl) {
        ArrayList<IssueDownloadListener> listeners = new ArrayList<>(this.globalIssueListeners);
        Collection<IssueDownloadListener> issueListeners = this.issueListenersByUrl.get(issueUrl);
        if(issueListeners != null) {
            listeners.addAll(issueListeners);
        }

        // On the download's own thread, so a quick extraction's completion cannot overtake it.
        for(IssueDownloadListener listener : listeners) {
            listener.onDecompressStarted(issueUrl);
        }
    }

    /**
     * Errors go to per-issue and then global listeners through onError on a new thread; the
     * per-issue set stays registered.
     */
    final void notifyIssueError(String issueUrl, int errorCode) {
        ArrayList listeners = new ArrayList();
        Collection issueListeners = (Collection)this.issueListenersByUrl.get(issueUrl);
        if(issueListeners != null) {
            listeners.addAll(issueListeners);
        }

        listeners.addAll(this.globalIssueListeners);
        if(listeners.size() > 0) {
            (new MIBDownloadService.StatusNotifierThread(issueUrl, listeners, errorCode)).start();
        }

        if(this.notification != null) {
            this.notification.onStateChanged(this, new DownloadNotification.DownloadKey(2, issueUrl), errorCode);
        }

    }

    /**
     * No listener is told about a stop; only the notification is updated, and only when one
     * exists.
     */
    final void notifyIssueStopped(String issueUrl, int errorCode) {
        // The notification always gets state 6, whatever code is passed in.
        if(this.notification != null) {
            this.notification.onStateChanged(this, new DownloadNotification.DownloadKey(2, issueUrl), 6);
        }

    }

    /**
     * Each progress report starts its own thread, so two reports close together may reach
     * listeners out of order. The notification is updated on the calling thread.
     */
    final void notifyIssueProgress(String issueUrl, long progress, long total) {
        ArrayList listeners = new ArrayList();
        Collection issueListeners = (Collection)this.issueListenersByUrl.get(issueUrl);
        if(issueListeners != null) {
            listeners.addAll(issueListeners);
        }

        listeners.addAll(this.globalIssueListeners);
        if(listeners.size() > 0) {
            (new MIBDownloadService.ProgressNotifierThread(issueUrl, listeners, progress, total)).start();
        }

        if(this.notification != null) {
            this.notification.onProgress(this, new DownloadNotification.DownloadKey(2, issueUrl), progress, total);
        }

    }

    /**
     * Cancel reports go through CancelNotifierThread, which calls onIssueCancelled on each
     * listener; the per-issue set stays registered.
     */
    final void notifyIssueCancelled(String issueUrl) {
        ArrayList listeners = new ArrayList();
        Collection issueListeners = (Collection)this.issueListenersByUrl.get(issueUrl);
        if(issueListeners != null) {
            listeners.addAll(issueListeners);
        }

        listeners.addAll(this.globalIssueListeners);
        if(listeners.size() > 0) {
            (new MIBDownloadService.CancelNotifierThread(issueUrl, listeners)).start();
        }

        if(this.notification != null) {
            this.notification.onCancel(this, new DownloadNotification.DownloadKey(2, issueUrl));
        }

    }

    /**
     * Every new download task reaches the executor through this one call.
     */
    private void enqueue(DownloadFutureTask futureTask) {
        this.executor.execute(futureTask);
    }

    /**
     * Creates and caches a Downloader for the issue URL on first use. A malformed URL is logged
     * and returns null without caching, so each later call tries again.
     */
    final Downloader getIssueDirectory(String issueUrl, String userAgent) {
        Downloader directory = (Downloader)this.issueDirectories.get(issueUrl);
        if(directory == null) {
            try {
                directory = new Downloader(new URL(issueUrl), userAgent);
                this.issueDirectories.put(issueUrl, directory);
            } catch (MalformedURLException e) {
                Logger.error(TAG, "Unable to create pinch", e);
                directory = null;
            }
        }

        return directory;
    }

    /**
     * Returns the stored priority for issueUrl. Without one, create false returns 0 and stores
     * nothing. With create true, the first issue gets Integer.MAX_VALUE and each new issue gets
     * one less than the current minimum, never below 0: 2147483647, then 2147483646, and once the
     * minimum is 0 every further issue also gets 0.
     */
    final int resolvePriority(String issueUrl, boolean create) {
        Integer existing = (Integer)this.priorities.get(issueUrl);
        if(existing != null) {
            return existing.intValue();
        } else if(!create) {
            return 0;
        } else if(this.priorities.size() == 0) {
            this.priorities.put(issueUrl, Integer.valueOf(2147483647));
            return Integer.MAX_VALUE;
        } else {
            // After sorting a copy of all the values, index 0 holds the smallest.
            ArrayList sortedPriorities = new ArrayList(this.priorities.values());
            Collections.sort(sortedPriorities);
            existing = (Integer)sortedPriorities.get(0);
            int nextPriority = existing.intValue() - 1;
            if(nextPriority < 0) {
                this.priorities.put(issueUrl, Integer.valueOf(0));
                return 0;
            } else {
                this.priorities.put(issueUrl, Integer.valueOf(nextPriority));
                return nextPriority;
            }
        }
    }

    /**
     * Joins the cache directory with the last segment of path, separator included: "/a/b/issue1"
     * becomes the cache directory plus "/issue1". The path has to contain a separator, or
     * substring(-1) throws StringIndexOutOfBoundsException.
     */
    private String cacheDirFor(String path) {
        StringBuilder builder = (new StringBuilder()).append(this.getCacheDir());
        int lastSeparator = path.lastIndexOf(File.separator);
        path = path.substring(lastSeparator);
        return builder.append(path).toString();
    }

    /**
     * Judges completeness from disk alone. A missing folder is incomplete, and an index.html means
     * complete. Otherwise issue.xml must exist, every toc and overlay vertical must have a
     * .downloaded marker, and every vertical listed under verticals must have a thumbnails folder.
     */
    public static boolean isIssueComplete(String issueDirPath) {
        File issueDir = new File(issueDirPath);
        boolean complete;
        if(!issueDir.exists()) {
            complete = false;
        } else {
            File issueXml = new File(issueDir + File.separator + "issue.xml");
            File indexHtml = new File(issueDir + File.separator + "index.html");
            if(indexHtml.exists()) {
                complete = true;
            } else if(!issueXml.exists()) {
                complete = false;
            } else {
                // Both parsers return whatever they gathered before a parse or I/O error. An
                // unreadable issue.xml therefore gives empty lists, and the checks below find
                // nothing missing.
                List<String> tocLinks = parseTocLinks(issueXml);
                Iterator<String> tocIterator = tocLinks.iterator();

                String link;
                do {
                    if(!tocIterator.hasNext()) {
                        List<String> verticalLinks = parseVerticalLinks(issueXml, false);
                        Iterator<String> verticalIterator = verticalLinks.iterator();
                        File thumbnailsDir;

                        do {
                            if(!verticalIterator.hasNext()) {
                                complete = true;
                                return complete;
                            }

                            link = verticalIterator.next();
                            // Only checks that the thumbnails folder exists, not what it contains.
                            thumbnailsDir = new File(issueDir.getPath() + File.separator + "verticals" + File.separator + link + File.separator + "thumbnails");
                        } while(thumbnailsDir.exists());

                        complete = false;
                        return complete;
                    }

                    link = tocIterator.next();
                } while(isVerticalDownloaded(issueDirPath, link));

                complete = false;
            }
        }

        return complete;
    }

    /**
     * Builds the path issue/verticals/id and reports whether it holds a .downloaded marker; for
     * example, "/d/issue" and "v1" check "/d/issue/verticals/v1/.downloaded". A trailing separator
     * is added first when missing.
     */
    public static boolean isVerticalDownloaded(String issiePath, String verticalId) {
        if(!issiePath.endsWith(File.separator)) {
            issiePath = issiePath + File.separator;
        }

        issiePath = issiePath + "verticals" + File.separator + verticalId;
        File verticalDir = new File(issiePath);
        boolean downloaded;
        if(!verticalDir.exists()) {
            downloaded = false;
        } else {
            File marker = new File(verticalDir, ".downloaded");
            downloaded = marker.exists();
        }

        return downloaded;
    }

    /**
     * Adds one check to isIssueComplete: every vertical listed under verticals needs a .downloaded
     * marker. If isIssueComplete passed because of index.html and issue.xml is absent, the parser
     * returns an empty list and the result is true.
     */
    public static boolean isIssueDownloaded(String issiePath) {
        if(!isIssueComplete(issiePath)) {
            return false;
        } else {
            if(!issiePath.endsWith(File.separator)) {
                issiePath = issiePath + File.separator;
            }

            File issueXml = new File(issiePath + "issue.xml");
            List<String> verticalLinks = parseVerticalLinks(issueXml, false);
            Iterator<String> iterator = verticalLinks.iterator();

            String link;
            do {
                if(!iterator.hasNext()) {
                    return true;
                }

                link = iterator.next();
            } while(isVerticalDownloaded(issiePath, link));

            return false;
        }
    }

    /**
     * Collects the link attribute of each vertical element inside toc or overlay elements, matched
     * without regard to case, in document order. Event types 1, 2 and 3 are XmlPullParser's
     * END_DOCUMENT, START_TAG and END_TAG.
     */
    static List<String> parseTocLinks(File issueFile) {
        List<String> links = new ArrayList<>();
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(issueFile);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(stream, (String)null);

            for(int eventType = parser.getEventType(); eventType != 1; eventType = parser.next()) {
                if(eventType == 2 && (parser.getName().equalsIgnoreCase("toc") || parser.getName().equalsIgnoreCase("overlay"))) {
                    // Stops at the first END_TAG reached at this level. That is the closing tag of
                    // toc or overlay, as long as each vertical's own end tag is consumed below.
                    for(; eventType != 3; eventType = parser.next()) {
                        // The skip below stops at the first END_TAG, which is the vertical's own
                        // end tag only when the vertical has no child elements.
                        if(eventType == 2 && parser.getName().equalsIgnoreCase("vertical")) {
                            // A vertical without a link attribute adds null, because
                            // getAttributeValue returns null for a missing attribute.
                            links.add(parser.getAttributeValue((String)null, "link"));

                            // Skip to the end of this vertical element.
                            while(parser.next() != 3) {
                                ;
                            }
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Logger.error(TAG, "Error getting vertical links", e);
        } catch (IOException e) {
            Logger.error(TAG, "Error getting vertical links", e);
        } finally {
            // The stream is closed on every path; a failure to close is ignored.
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    ;
                }
            }

        }

        return links;
    }

    /**
     * Gathers vertical links from verticals and overlay sections. With fileCheck true, verticals
     * entries already marked as downloaded under issue.xml's parent folder are left out. Overlay
     * entries are always added, with no file check.
     */
    static List<String> parseVerticalLinks(File issuePath, boolean fileCheck) {
        List<String> links = new ArrayList();
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(issuePath);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(stream, (String)null);
            int eventType = parser.getEventType();

            label90:
            while(true) {
                while(eventType != 1) {
                    if(eventType == 2) {
                        String link;
                        if(parser.getName().equalsIgnoreCase("verticals")) {
                            while(eventType != 3) {
                                if(eventType == 2 && parser.getName().equalsIgnoreCase("vertical")) {
                                    link = parser.getAttributeValue((String)null, "link");
                                    if(!fileCheck || !isVerticalDownloaded(issuePath.getParent(), link)) {
                                        links.add(parser.getAttributeValue((String)null, "link"));
                                    }

                                    while(parser.next() != 3) {
                                        ;
                                    }
                                }

                                // Moves through the verticals section until its END_TAG; the
                                // parser.next() further down then steps past it.
                                eventType = parser.next();
                            }
                        } else if(parser.getName().equalsIgnoreCase("overlay")) {
                            while(true) {
                                if(eventType == 3) {
                                    // At the overlay's END_TAG, control goes back to the labelled
                                    // loop with eventType still END_TAG, so the next pass only
                                    // advances the parser.
                                    continue label90;
                                }

                                if(eventType == 2 && parser.getName().equalsIgnoreCase("vertical")) {
                                    link = parser.getAttributeValue((String)null, "link");
                                    links.add(parser.getAttributeValue((String)null, "link"));

                                    while(parser.next() != 3) {
                                        ;
                                    }
                                }

                                eventType = parser.next();
                            }
                        }
                    }

                    eventType = parser.next();
                }
                break;
            }
        } catch (XmlPullParserException e) {
            // Errors are logged, and the links found so far are returned. A missing file arrives
            // here as an IOException and gives an empty list.
            Logger.error(TAG, "Error getting vertical links", e);
        } catch (IOException e) {
            Logger.error(TAG, "Error getting vertical links", e);
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    ;
                }
            }

        }

        return links;
    }

    /**
     * True only when free space is strictly greater than size: with 100 bytes free, a size of 100
     * gives false.
     */
    static boolean hasSpaceAvailable(String path, long size) {
        StatFs statFs = new StatFs(path);
        boolean hasSpace;
        // API 18 and later read the byte count directly.
        if(Build.VERSION.SDK_INT >= 18) {
            hasSpace = statFs.getAvailableBytes() > size;
        } else {
            // Both factors are widened to long before multiplying, so 1,000,000 blocks of 4096
            // bytes give 4,096,000,000 instead of overflowing int.
            long availableBytes = (long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize();
            hasSpace = availableBytes > size;
        }

        return hasSpace;
    }

    /**
     * Touches a .downloaded file in each given folder, the marker that isVerticalDownloaded looks
     * for. A null array does nothing. An IOException is ignored, which leaves that folder without
     * a marker, so it still reads as not downloaded.
     */
    static void createDownloadMarkers(File... files) {
        if(files != null) {
            for(int i = 0; i < files.length; ++i) {
                File f = files[i];

                try {
                    File marker = new File(f, ".downloaded");
                    FileUtils.touch(marker);
                } catch (IOException e) {
                    ;
                }
            }

        }
    }

    /**
     * START_STICKY asks the system to recreate the service after its process is killed, and
     * onCreate then restores what saveState stored. The intent itself is not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    /**
     * Callbacks for a single download, identified by the URL passed as the first argument. The
     * notifier threads started by this service make these calls, not the thread that registered
     * the listener.
     */
    public interface DownloadListener {
        void onComplete(String text);

        void onError(String text, int errorCode);

        void onProgress(String text, long progress, long max);
    }

    /**
     * Adds issue-level events. CancelNotifierThread and IssueNotifierThread cast their listeners
     * to this type, and onExtractionStarted calls onDecompressStarted on the caller's thread.
     */
    public interface IssueDownloadListener extends DownloadListener {
        void onIssueComplete(String text);

        void onIssueCancelled(String text);

        /** The downloaded archive is being extracted. */
        default void onDecompressStarted(String text) {
        }
    }

    /**
     * Ignores every callback. Only onComplete is not final, so a subclass can react to completion
     * alone; onDecompressStarted keeps the interface's empty default.
     */
    public static class NoOpDownloadListener implements MIBDownloadService.IssueDownloadListener {
        public NoOpDownloadListener() {
        }

        @Override
        public void onComplete(String url) {
        }

        @Override
        public final void onError(String url, int errorCode) {
        }

        @Override
        public final void onProgress(String url, long progress, long max) {
        }

        @Override
        public final void onIssueComplete(String url) {
        }

        @Override
        public final void onIssueCancelled(String url) {

        }
    }

    /**
     * Base for the one-shot threads that each deliver one kind of event to a fixed listener
     * collection, so listener code runs off the caller's thread. Two such threads run in no
     * guaranteed order relative to each other.
     */
    abstract class NotifierThread extends Thread {
        protected final Collection<? extends DownloadListener> listeners;
        protected final String url;

        public NotifierThread(String url, Collection<? extends DownloadListener> listeners) {
            this.listeners = listeners;
            this.url = url;
        }
    }

    final class CompletedNotifierThread extends NotifierThread {
        public CompletedNotifierThread(String url, Collection<? extends DownloadListener> listeners) {
            super(url, listeners);
        }

        @Override
        public final void run() {
            // These threads are built without a Runnable target, so Thread.run does nothing here
            // before the loop.
            super.run();
            Iterator it = this.listeners.iterator();

            while(it.hasNext()) {
                DownloadListener listener = (DownloadListener)it.next();
                // A listener that throws ends the loop and the thread, so the listeners after it
                // in the collection are not called.
                listener.onComplete(this.url);
            }

        }
    }

    /**
     * Delivers onError with the stored code to each listener, for both URL-level and issue-level
     * errors.
     */
    final class StatusNotifierThread extends NotifierThread {
        private final int errorCode;

        public StatusNotifierThread(String url, Collection<? extends DownloadListener> listeners, int errorCode) {
            super(url, listeners);
            this.errorCode = errorCode;
        }

        @Override
        public final void run() {
            super.run();
            Iterator it = this.listeners.iterator();

            while(it.hasNext()) {
                DownloadListener listener = (DownloadListener)it.next();
                listener.onError(this.url, this.errorCode);
            }

        }
    }

    /**
     * Carries a single progress pair, progress out of total, captured when the report was made.
     */
    final class ProgressNotifierThread extends NotifierThread {
        private final long progress;
        private final long total;

        public ProgressNotifierThread(String url, Collection<? extends DownloadListener> listeners, long progress, long total) {
            super(url, listeners);
            this.progress = progress;
            this.total = total;
        }

        @Override
        public final void run() {
            super.run();
            Iterator it = this.listeners.iterator();

            while(it.hasNext()) {
                DownloadListener listener = (DownloadListener)it.next();
                listener.onProgress(this.url, this.progress, this.total);
            }

        }
    }

    final class CancelNotifierThread extends NotifierThread {
        /**
         * Accepts only IssueDownloadListener collections, which makes the cast in run hold.
         */
        public CancelNotifierThread(String string, Collection<? extends MIBDownloadService.IssueDownloadListener> collection) {
            super(string, collection);
        }

        @Override
        public final void run() {
            super.run();
            Iterator it = this.listeners.iterator();

            while(it.hasNext()) {
                DownloadListener listener = (DownloadListener)it.next();
                ((MIBDownloadService.IssueDownloadListener)listener).onIssueCancelled(this.url);
            }

        }
    }

    /**
     * notifyComplete uses it for issue listeners; it calls onIssueComplete rather than onComplete.
     */
    final class IssueNotifierThread extends NotifierThread {
        public IssueNotifierThread(String string, Collection<? extends MIBDownloadService.IssueDownloadListener> collection) {
            super(string, collection);
        }

        @Override
        public final void run() {
            super.run();
            Iterator it = this.listeners.iterator();

            while(it.hasNext()) {
                DownloadListener listener = (DownloadListener)it.next();
                ((MIBDownloadService.IssueDownloadListener)listener).onIssueComplete(this.url);
            }

        }
    }
}
