/*
 * Shows Android notifications for the start, progress, completion and failure of downloads whose
 * key has type 2. Each download's issue data is looked up by URL in a map that addProductInfo
 * fills or fromJson restores. Start, progress and cancel callbacks post under the issue id.
 * onFinish and failing state changes add the URL to a completed or failed set, and once a set
 * holds more than one URL, one inbox-style group notification replaces the single ones.
 * handleIntent removes URLs from those sets when notification data comes back, and cover images
 * load asynchronously and repost through a per-issue callback that is cleared before the issue's
 * notification is cancelled.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.view.View

import com.adi.communication.R
import com.alvavex.svenbenny.mibkit.services.download.DownloadNotification
import com.alvavex.svenbenny.mibkit.services.download.DownloadNotification.DownloadKey
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import java.util.concurrent.CopyOnWriteArraySet

import org.json.JSONException
import org.json.JSONObject

/**
 * All state lives in this instance's map and two sets, so grouping only works when the same
 * instance receives every callback and handleIntent.
 */
class WhiteLabelDownloadNotifier : DownloadNotification() {
    /**
     * Every notification posted here uses this one channel, and createChannel registers it under
     * the same id before each post.
     */
    private val channelId = "AcmeIssueDownloadChannel"

    /**
     * Keyed by the download's URL (the content URL, with the session token when signed in), which
     * is the same string the callbacks read from DownloadKey.issueUrl.
     * A key with no entry gets no notification.
     */
    private val notificationInfos = HashMap<String, NotificationInfo>()

    /**
     * Holds URLs whose download ended in a failing state, in insertion order. Because it is a set,
     * a repeated failure of one URL adds no second line and does not count twice toward grouping.
     * Copy-on-write lets onStateChanged iterate while handleIntent removes entries.
     */
    private val failedIssueUrls = CopyOnWriteArraySet<String>()
    /**
     * The completed counterpart, filled by onFinish and emptied by handleIntent; its size decides
     * between a single and a grouped notification.
     */
    private val completedIssueUrls = CopyOnWriteArraySet<String>()

    companion object {
        private const val INFOS_KEY = "infos"
        private const val TAG = "WLDownloadNotifier"
        // These are fixed ids for the two group notifications, so posting a group again replaces
        // the earlier group rather than adding another.
        private const val GROUP_NOTIFICATION_ID = -1
        private const val FAILED_GROUP_NOTIFICATION_ID = -2

        // The context is ignored, and the call forwards to the base class.
        fun showNotification(context: Context, id: Int, notification: Notification, manager: NotificationManager) {
            DownloadNotification.showNotification(id, notification, manager)
        }

        // Forwards to the given notifier's private createChannel; the cover callback uses it
        // before reposting.
        fun createChannelOf(notifier: WhiteLabelDownloadNotifier, manager: NotificationManager) {
            notifier.createChannel(manager)
        }

        // The issue id is both the request code and part of the data URI, so each issue gets its
        // own PendingIntent. An id above the Int range is truncated in the request code. The data
        // rides along so that a tap, like a swipe, reaches handleIntent.
        private fun createIssuePendingIntent(context: Context, id: Long, data: Bundle = Bundle()): PendingIntent {
            // FLAG_UPDATE_CURRENT makes a later call for the same issue replace the extras of the
            // matching PendingIntent, and FLAG_ONE_SHOT lets it be sent only once.
            return PendingIntent.getActivity(
                context,
                id.toInt(),
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("internal://issue/$id"),
                    context,
                    WhiteLabelActivity::class.java
                ).putExtras(data),
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // Every library intent shares the same URI; the group's id as request code keeps the
        // completed and failed groups' intents, and their data, apart.
        private fun createLibraryPendingIntent(context: Context, requestCode: Int, data: Bundle): PendingIntent {
            // Because of FLAG_UPDATE_CURRENT, each repost of a group swaps in the latest URL list,
            // so a tap sends every issue then in the group.
            return PendingIntent.getActivity(
                context,
                requestCode,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("internal://library/open"),
                    context,
                    WhiteLabelActivity::class.java
                ).putExtras(data),
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    /**
     * Adding the same download URL again replaces the entry, which drops any cached cover and
     * pending callback.
     */
    fun addProductInfo(productInfo: ProductInfo, url: String) {
        notificationInfos[url] = NotificationInfo(productInfo, url)
    }

    /**
     * Every notification starts from this builder. setOnlyAlertOnce makes reposts under the same
     * id, as progress updates do, alert only the first time.
     */
    private fun createBaseBuilder(context: Context): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_download_service)
            .setOnlyAlertOnce(true)
            .setColor(context.resources.getColor(R.color.brand_color))
    }

    /**
     * The cover is returned at once when it is cached on the info or in the loader's memory cache.
     * Otherwise an asynchronous load starts, and info.cover is returned as it stands then. When
     * the bitmap arrives, the callback sets it on this builder and posts the builder again under
     * the issue id. Only the callback stored on the info at that moment runs, so the most recent
     * builder is the one reposted.
     */
    private fun loadCoverBitmap(context: Context, builder: NotificationCompat.Builder, info: NotificationInfo): Bitmap? {
        // The callback captures this call's builder, so the repost keeps this call's title, text
        // and progress.
        val callback = object : BitmapCallback {
            override fun onBitmapLoaded(bitmap: Bitmap?) {
                builder.setLargeIcon(bitmap)

                val manager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager

                // The channel is registered before posting, as every other post in this class
                // does.
                createChannelOf(
                    this@WhiteLabelDownloadNotifier,
                    manager
                )
                showNotification(
                    context, info.issueId.toInt(),
                    builder.build(), manager
                )
            }
        }

        if (null == info.cover) {
            if (!ImageLoader.getInstance().isInited()) {
                // initialize the image loader on first use
                ImageLoader.getInstance().init(
                    ImageLoaderConfiguration.Builder(context).build()
                )
            } else {
                // use the memory cache if the cover is already there
                info.cover = ImageLoader.getInstance().memoryCache.get(info.coverUrl)
                // A hit is kept on the info, so later calls skip the loader entirely.
                if (info.cover != null) {
                    return info.cover
                }
            }
            // This is set before the load starts and replaces any earlier callback. A listener
            // from an earlier load that finishes later also calls this one.
            info.coverCallback = callback
            val resolution = context.resources.getDimensionPixelSize(R.dimen.notification_icon_size)
            ImageLoader.getInstance().loadImage(
                info.coverUrl,
                ImageSize(resolution, resolution), null,
                object :
                    SimpleImageLoadingListener() {
                    // This runs for every load started for this info. It stores the bitmap and
                    // calls whatever callback the info holds at that moment, and it posts nothing
                    // when a cancel has cleared that callback to null.
                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                        info.cover = loadedImage
                        info.coverCallback?.onBitmapLoaded(
                            info.cover
                        )
                    }
                },
                null
            )
        }
        return info.cover
    }

    override fun onStart(context: Context, downloadItem: DownloadKey) {
        // Only type 2 keys get notifications; every callback here starts with this check.
        if (downloadItem.type != 2) return

        val info = notificationInfos[downloadItem.url] ?: return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(manager)

        val resources = context.resources

        val builder = createBaseBuilder(context)
        // The large icon may be null on the first call; the cover callback fills it in later.
        builder.setLargeIcon(loadCoverBitmap(context, builder, info))
            .setContentTitle(resources.getString(R.string.progressive_notification_title_added, info.title))
            .setContentText(resources.getString(R.string.progressive_notification_content_text_added))
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setContentIntent(createIssuePendingIntent(context, info.issueId))

        // The issue id cast to Int is the notification id shared by start, progress, cancel and
        // the single finished or failed notification, so each replaces the one before.
        showNotification(context, info.issueId.toInt(), builder.build(), manager)
    }

    override fun onFinish(context: Context, downloadItem: DownloadKey) {
        if (downloadItem.type != 2) return

        // The URL is added first so that the size check below counts this download.
        completedIssueUrls.add(downloadItem.url)

        val resources = context.resources

        val builder = createBaseBuilder(context)

        val data = Bundle()

        // if this is the only completed download, don't group it
        if (completedIssueUrls.size > 1) {
            // Example: A finishes alone and gets its own notification. When B finishes while A is
            // still in the set, the size is 2, so both single notifications are cancelled and one
            // group under GROUP_NOTIFICATION_ID lists A and B.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            createChannel(manager)
            builder.setContentTitle(resources.getString(R.string.progressive_notification_title_completed_group))
                .setAutoCancel(true)
            // InboxStyle attaches itself to the builder, so the addLine calls below change what
            // builder.build() produces.
            val grouped = NotificationCompat.InboxStyle(builder)
            val issues = ArrayList<String>()
            // The loop walks every URL still in the set, not just this one. Earlier single
            // notifications are cancelled and their callbacks cleared, so a late cover cannot
            // repost them.
            for (downloadUrl in completedIssueUrls) {
                // URLs without info are skipped, so the group can show fewer lines than the set
                // holds.
                val info = notificationInfos[downloadUrl] ?: continue
                info.coverCallback = null
                DownloadNotification.cancelNotification(context, info.issueId.toInt())
                grouped.addLine(
                    resources.getString(
                        R.string.progressive_notification_content_text_completed_group,
                        info.title
                    )
                )
                issues.add(info.issueUrl)
            }
            // The URL list travels in the tap and delete intents, so handleIntent can drop exactly
            // these URLs from the set.
            data.putStringArrayList("downloaded_issues", issues)
            builder.setContentIntent(createLibraryPendingIntent(context, GROUP_NOTIFICATION_ID, data))
            builder.setDeleteIntent(
                DownloadNotification.createPendingIntent(
                    context,
                    GROUP_NOTIFICATION_ID,
                    data
                )
            )
            showNotification(context, GROUP_NOTIFICATION_ID, builder.build(), manager)
        } else {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            createChannel(manager)
            // group has only one item, so no need to show as group
            val info = notificationInfos[downloadItem.url] ?: return
            // Clearing the callback before the cancel stops an in-flight cover load from reposting
            // the progress notification. loadCoverBitmap below may install a fresh callback bound
            // to the completed builder.
            info.coverCallback = null
            // The ongoing progress notification is removed before the completed one is posted
            // under the same id.
            DownloadNotification.cancelNotification(context, info.issueId.toInt())
            // This data is attached below to the delete intent only.
            data.putString("downloaded_issue", info.issueUrl)
            builder.setLargeIcon(loadCoverBitmap(context, builder, info))
                .setContentTitle(resources.getString(R.string.progressive_notification_title_completed, info.title))
                .setContentText(resources.getString(R.string.progressive_notification_content_text_completed))
                .setContentIntent(createIssuePendingIntent(context, info.issueId))
                .setDeleteIntent(
                    DownloadNotification.createPendingIntent(
                        context,
                        info.issueId.toInt(),
                        data
                    )
                )
            showNotification(context, info.issueId.toInt(), builder.build(), manager)
        }
    }

    override fun onStateChanged(context: Context, downloadItem: DownloadKey, state: Int) {
        if (downloadItem.type != 2) return

        when (state) {
            // State 7 leaves the current notification as it is.
            7 -> {
            }
            // State 6 removes the issue's notification without recording a failure. The callback
            // is cleared first so a late cover does not repost it.
            6 -> {
                val info = notificationInfos[downloadItem.url] ?: return
                info.coverCallback = null
                DownloadNotification.cancelNotification(context, info.issueId.toInt())
            }
            else -> {
                // Any other state counts as a failure and follows the same single-or-group logic
                // as onFinish, using the failed set, FAILED_GROUP_NOTIFICATION_ID and the
                // failed_issue or failed_issues keys.
                failedIssueUrls.add(downloadItem.url)

                val resources = context.resources

                val builder = createBaseBuilder(context)
                val data = Bundle()

                // if this is the only failed download, don't group it
                if (failedIssueUrls.size > 1) {
                    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    createChannel(manager)
                    builder.setContentTitle(resources.getString(R.string.progressive_notification_title_failed_group))
                        .setAutoCancel(true)
                    val grouped = NotificationCompat.InboxStyle(builder)
                    val issues = ArrayList<String>()
                    for (downloadUrl in failedIssueUrls) {
                        val info = notificationInfos[downloadUrl] ?: continue
                        info.coverCallback = null
                        DownloadNotification.cancelNotification(context, info.issueId.toInt())
                        grouped.addLine(
                            resources.getString(
                                R.string.progressive_notification_content_text_failed_group,
                                info.title
                            )
                        )
                        issues.add(info.issueUrl)
                    }
                    data.putStringArrayList("failed_issues", issues)

                    builder.setContentIntent(createLibraryPendingIntent(context, FAILED_GROUP_NOTIFICATION_ID, data))
                    builder.setDeleteIntent(
                        DownloadNotification.createPendingIntent(
                            context,
                            FAILED_GROUP_NOTIFICATION_ID,
                            data
                        )
                    )
                    showNotification(context, FAILED_GROUP_NOTIFICATION_ID, builder.build(), manager)

                } else {
                    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    createChannel(manager)

                    val info = notificationInfos[downloadItem.url] ?: return
                    info.coverCallback = null
                    DownloadNotification.cancelNotification(context, info.issueId.toInt())

                    data.putString("failed_issue", info.issueUrl)

                    // Here the tap intent carries the data too, and auto-cancel removes the
                    // notification when it is tapped.
                    builder.setAutoCancel(true).setLargeIcon(loadCoverBitmap(context, builder, info))
                        .setContentTitle(resources.getString(R.string.progressive_notification_title_failed, info.title))
                        .setContentText(resources.getString(R.string.progressive_notification_content_text_failed))
                        .setContentIntent(createIssuePendingIntent(context, info.issueId, data))
                        .setDeleteIntent(
                            DownloadNotification.createPendingIntent(
                                context,
                                info.issueId.toInt(),
                                data
                            )
                        )

                    showNotification(context, info.issueId.toInt(), builder.build(), manager)
                }
            }
        }
    }

    override fun onProgress(
        context: Context,
        downloadItem: DownloadKey,
        downloaded: Long,
        total: Long
    ) {
        if (downloadItem.type != 2) return

        val info = notificationInfos[downloadItem.url] ?: return

        val builder = createBaseBuilder(context)
        val resources = context.resources

        builder.setLargeIcon(loadCoverBitmap(context, builder, info))

        // A negative value for either count makes the bar indeterminate and leaves out the
        // percent.
        val indeterminate = downloaded < 0 || total < 0

        // setProgress takes Ints, so byte counts above Int.MAX_VALUE wrap when cast.
        builder.setContentTitle(
            resources.getString(
                R.string.progressive_notification_title_downloading,
                info.title
            )
        )
            .setContentText(
                resources.getString(R.string.progressive_notification_content_text_downloading)
            )
            .setProgress(total.toInt(), downloaded.toInt(), indeterminate)
            .setOngoing(true)
            .setContentIntent(createIssuePendingIntent(context, info.issueId))

        if (!indeterminate) {
            // Example: 30 of 120 bytes gives 30 / 120 * 100 = 25.0, which is passed as a float to
            // the string's format.
            val percent = downloaded.toFloat() / total * 100.0f
            builder.setSubText(
                resources.getString(
                    R.string.progressive_notification_title_downloading_percent,
                    percent
                )
            )
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(manager)

        showNotification(context, info.issueId.toInt(), builder.build(), manager)
    }

    override fun onCancel(context: Context, downloadItem: DownloadKey) {
        if (downloadItem.type != 2) return

        val info = notificationInfos[downloadItem.url] ?: return

        val builder = createBaseBuilder(context)
        val resources = context.resources

        builder.setLargeIcon(loadCoverBitmap(context, builder, info))

        // This reuses the downloading title with the extracting text and an ongoing indeterminate
        // bar under the issue id, which replaces any progress notification.
        builder.setContentTitle(
            resources.getString(
                R.string.progressive_notification_title_downloading,
                info.title
            )
        )
            .setContentText(resources.getString(R.string.progressive_notification_content_text_extracting))
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setContentIntent(createIssuePendingIntent(context, info.issueId))

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(manager)

        showNotification(context, info.issueId.toInt(), builder.build(), manager)
    }

    /**
     * This is called with the extras of a tapped or swiped notification. Once the URLs are out of
     * the sets, later events count only the remaining ones; for example, after the completed set
     * empties, the next finish shows alone.
     */
    override fun handleIntent(context: Context, extras: Bundle) {
        // drop the issues of the handled notification from the groups
        if (extras.containsKey("downloaded_issue")) {
            completedIssueUrls.remove(extras.getString("downloaded_issue"))
        }
        if (extras.containsKey("downloaded_issues")) {
            // The !! throws if the key is present without a list. Only the group paths write this
            // key, and they always give it an ArrayList.
            val downloadedIssues = extras.getStringArrayList("downloaded_issues")!!
            completedIssueUrls.removeAll(downloadedIssues)
        }
        if (extras.containsKey("failed_issue")) {
            failedIssueUrls.remove(extras.getString("failed_issue"))
        }
        if (extras.containsKey("failed_issues")) {
            val failedIssues = extras.getStringArrayList("failed_issues")!!
            failedIssueUrls.removeAll(failedIssues)
        }
    }

    /**
     * Stored entries are added to the current map, overwriting matching keys and keeping the
     * others. A malformed entry throws, which ends the loop and keeps only the entries read before
     * it.
     */
    override fun fromJson(json: JSONObject) {
        try {
            // toJson stores a nested object here. org.json's getString returns it as text, which
            // is parsed again below.
            val infos = json.getString(INFOS_KEY)

            val jsonInfos = JSONObject(infos)

            val keys = jsonInfos.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val jsonEntry = jsonInfos.getJSONObject(key)
                notificationInfos[key] = NotificationInfo(jsonEntry)
            }
        } catch (e: JSONException) {
            Logger.warn(TAG, "Unable to convert bundle data to json", e)
        }
    }

    /**
     * An entry that fails to serialise is logged and left out; the others are still saved. The
     * keys are the download URLs used for lookups.
     */
    override fun toJson(): JSONObject {
        val bundle = JSONObject()

        val jsonInfos = JSONObject()
        // Neither set is written, so after a restore, grouping starts from empty sets.
        for (key in notificationInfos.keys) {
            val issueInfo = notificationInfos[key]
            try {
                val jsonInfo =
                    JSONObject().put("id", issueInfo!!.issueId).put("title", issueInfo.title)
                        .put(
                            "issue_url",
                            issueInfo.issueUrl
                        ).put("cover_url", issueInfo.coverUrl)
                jsonInfos.put(key, jsonInfo)
            } catch (e: JSONException) {
                Logger.warn(TAG, "Unable to convert notification info to json", e)
            }
        }

        try {
            bundle.put(INFOS_KEY, jsonInfos)
        } catch (e: JSONException) {
            Logger.error(TAG, "Unable to save state", e)
        }

        return bundle
    }

    /**
     * This runs before every post. On API 26 and later, creating a channel whose id already exists
     * leaves the existing channel's settings in place, so repeated calls do not reset it. Below
     * API 26 nothing is created.
     */
    private fun createChannel(manager: NotificationManager) {
        // version guard
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Notification",
                NotificationManager.IMPORTANCE_HIGH
            )

            channel.enableVibration(true)
            // A pattern holding only the value 0 gives just the initial delay, with no vibration
            // period after it.
            channel.vibrationPattern = longArrayOf(0)


            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Lets loadCoverBitmap hand a finished bitmap back to the code that built the notification.
     */
    interface BitmapCallback {
        fun onBitmapLoaded(bitmap: Bitmap?)
    }

    /**
     * Per-download state: fixed issue data, which toJson saves, plus the cached cover and the
     * pending callback, which are not saved.
     */
    inner class NotificationInfo {
        val issueId: Long
        val title: String
        val issueUrl: String
        val coverUrl: String
        /**
         * Volatile so that clearing it to null is seen by the image loader's listener, whichever
         * thread that listener runs on.
         */
        @Volatile
        var coverCallback: BitmapCallback? = null
        var cover: Bitmap? = null

        constructor(productInfo: ProductInfo, url: String) {
            issueId = productInfo.id
            // The !! throws if ProductInfo has no title or cover URL, so addProductInfo needs
            // both.
            title = productInfo.title!!
            issueUrl = url
            coverUrl = productInfo.coverUrl!!
        }

        @Throws(JSONException::class)
        constructor(json: JSONObject) {
            // A missing field throws JSONException, which fromJson catches.
            issueId = json.getLong("id")
            title = json.getString("title")
            issueUrl = json.getString("issue_url")
            coverUrl = json.getString("cover_url")
        }
    }
}
