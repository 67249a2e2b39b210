/*
 * Abstract base for download notifications, with callbacks for start, progress, state change,
 * finish and cancel, an intent handler, and JSON save and restore. The static helpers post and
 * cancel notifications under one fixed tag and build broadcast PendingIntents for the service's
 * delete-notification action. DownloadKey names a download by type, URL and user agent, and orders
 * keys by priority.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public abstract class DownloadNotification {
    public DownloadNotification() {
    }

    public abstract JSONObject toJson();

    public abstract void handleIntent(final Context ctx, final Bundle args);

    public abstract void onStart(final Context ctx, final DownloadKey key);

    public abstract void onStateChanged(final Context ctx, final DownloadKey key, final int state);

    public abstract void onProgress(final Context ctx, final DownloadKey key, final long progress, final long total);

    public abstract void fromJson(final JSONObject json);

    public abstract void onFinish(final Context ctx, final DownloadKey key);

    public abstract void onCancel(final Context ctx, final DownloadKey key);

    /**
     * The tag must match cancelNotification's, since Android identifies a notification by tag and
     * id together.
     */
    protected static void showNotification(final int id, final Notification notification, final NotificationManager manager) {
        manager.notify("MIBDownloadService", id, notification);
    }

    public static void cancelNotification(final Context context, final int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("MIBDownloadService", id);
    }

    protected static PendingIntent createPendingIntent(final Context context, final int requestCode, final Bundle extras) {
        // Extras are not part of PendingIntent matching, so callers need distinct requestCodes to
        // keep differing extras apart.
        Intent intent = new Intent(MIBDownloadService.getDeleteNotificationAction(context));
        intent.putExtras(extras);
        return PendingIntent.getBroadcast(context, requestCode, intent, 1073741824);
    }

    /**
     * Identifies one download; equals and hashCode use type, URL and user agent, while compareTo
     * puts priority first, so equal keys can still compare unequal.
     */
    public static final class DownloadKey implements Comparable {
        private int type;
        private String url;
        private String userAgent;
        private long priority;

        @Override
        public final int compareTo(final Object other) {
            DownloadKey key = (DownloadKey) other;
            if (this.priority < key.priority) {
                return -1;
            } else if (this.priority > key.priority) {
                return 1;
            } else {
                // url must be non-null here and in equals and hashCode, or a NullPointerException
                // is thrown.
                int result = this.url.compareTo(key.url);
                if (result != 0) {
                    return result;
                } else if (this.type < key.type) {
                    return -1;
                } else if (this.type > key.type) {
                    return 1;
                } else if (this.userAgent != null && key.userAgent != null) {
                    result = this.userAgent.compareTo(key.userAgent);
                    return result != 0 ? result : 0;
                } else {
                    return 0;
                }
            }
        }

        public DownloadKey(final int type, final String url) {
            this.type = type;
            this.url = url;
            this.userAgent = null;
            // -1 is the priority given when none is supplied.
            this.priority = -1L;
        }

        public DownloadKey(final int type, final String url, final long priority) {
            this.type = type;
            this.url = url;
            this.userAgent = null;
            this.priority = priority;
        }

        public DownloadKey(final int type, final String url, final String userAgent) {
            // The type argument is not used: every key built with a user agent has type 1.
            this.type = 1;
            this.url = url;
            this.userAgent = userAgent;
            this.priority = -1L;
        }

        public DownloadKey(final int type, final String url, final String userAgent, final long priority) {
            this.type = 1;
            this.url = url;
            this.userAgent = userAgent;
            this.priority = priority;
        }

        public final int getType() {
            return this.type;
        }

        public final String getUrl() {
            return this.url;
        }

        public final boolean equals(final Object other) {
            if (this == other) {
                return true;
            } else if (other != null && this.getClass() == other.getClass()) {
                DownloadKey key = (DownloadKey) other;
                if (this.type != key.type) {
                    return false;
                } else {
                    if (this.url.equals(key.url)) {
                        return this.userAgent != null ? this.userAgent.equals(key.userAgent) : key.userAgent == null;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }

        public final int hashCode() {
            int hash = this.type;
            hash = 31 * hash + this.url.hashCode();
            // A null user agent hashes as 0, matching equals, which treats two nulls as equal.
            return 31 * hash + (this.userAgent != null ? this.userAgent.hashCode() : 0);
        }
    }
}
