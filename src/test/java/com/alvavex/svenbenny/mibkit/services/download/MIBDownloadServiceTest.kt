/*
 * Drives MIBDownloadService through its DownloadBinder against a local backend that serves
 * archives/sample.zip. The tests cover the progressive split download, the bundled download
 * manager, an archive the system DownloadManager already held, failures, cancel and a restart.
 * Services are built through service(), whose controllers stop destroys after each test, and await
 * idles the main looper and sleeps until a condition holds or 20 seconds pass. Listener records
 * what the service reports for one download. RecordingNotification keeps its records in a
 * companion object so they outlive any single service instance, and start clears them before each
 * test. The preferences named IssueDownloadTask.downloadIds map an archive URL to a system
 * download id, which systemDownload fills in.
 */
package com.alvavex.svenbenny.mibkit.services.download

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import com.adi.communication.R
import com.alvavex.standin.backend.BackendStandIn
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadState
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerHolder
import com.alvavex.svenbenny.mibkit.utils.ValueStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** Issue downloads of MIBDownloadService from the backend stand-in's archives. */
@RunWith(RobolectricTestRunner::class)
class MIBDownloadServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The archives are served under the archives path of the base URL held in service_plus_url.
     */
    private val archives = context.getString(R.string.service_plus_url) + "archives/"
    private val sample = archives + "sample.zip"
    /**
     * The one issue folder that every download in this class writes to.
     */
    private val dir = File(context.filesDir, "issues/sample")
    private val downloads = context.getSystemService(DownloadManager::class.java)
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private val ids = context.getSharedPreferences("IssueDownloadTask.downloadIds", 0)
    private lateinit var backend: BackendStandIn
    private val controllers = ArrayList<ServiceController<MIBDownloadService>>()

    /**
     * Copy-on-write lists, because the service may report from other threads while the test reads
     * them.
     */
    class Listener : MIBDownloadService.IssueDownloadListener {
        val completed = CopyOnWriteArrayList<String>()
        val errors = CopyOnWriteArrayList<Int>()
        val progress = CopyOnWriteArrayList<Pair<Long, Long>>()
        override fun onComplete(text: String) { completed.add(text) }
        // Only the numeric error codes are kept, since the tests compare just those.
        override fun onError(text: String, errorCode: Int) { errors.add(errorCode) }
        override fun onProgress(text: String, progress: Long, max: Long) { this.progress.add(progress to max) }
        override fun onIssueComplete(text: String) {}
        override fun onIssueCancelled(text: String) {}
    }

    /** Records what the service reports to its notification, across service instances. */
    class RecordingNotification : DownloadNotification() {
        /**
         * Lists shared by every instance, so a service created after a restart, which makes its
         * own notifier, still adds to what the test reads.
         */
        companion object {
            val started = CopyOnWriteArrayList<DownloadKey>()
            val finished = CopyOnWriteArrayList<DownloadKey>()
            val states = CopyOnWriteArrayList<Int>()
        }
        override fun toJson() = JSONObject()
        override fun fromJson(json: JSONObject) {}
        override fun handleIntent(ctx: Context, args: Bundle) {}
        override fun onStart(ctx: Context, key: DownloadKey) { started.add(key) }
        override fun onStateChanged(ctx: Context, key: DownloadKey, state: Int) { states.add(state) }
        override fun onProgress(ctx: Context, key: DownloadKey, progress: Long, total: Long) {}
        override fun onFinish(ctx: Context, key: DownloadKey) { finished.add(key) }
        override fun onCancel(ctx: Context, key: DownloadKey) {}
    }

    @Before
    fun start() {
        backend = BackendStandIn.start()
        // the free space the progressive download asks for
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        // The companion lists outlive each test, so they are emptied first.
        RecordingNotification.started.clear()
        RecordingNotification.finished.clear()
        RecordingNotification.states.clear()
    }

    @After
    fun stop() {
        // Destroys every service built in the test before the backend stops.
        controllers.forEach { it.destroy() }
        backend.stop()
    }

    private fun service(): MIBDownloadService {
        val controller = Robolectric.buildService(MIBDownloadService::class.java).create()
        controllers.add(controller)
        return controller.get()
    }

    /**
     * Calls onBind directly instead of bindService; the cast fails if the service returns any
     * other binder type.
     */
    private fun bind(service: MIBDownloadService) =
        service.onBind(Intent(context, MIBDownloadService::class.java)) as DownloadBinder

    /** Runs the main looper, where task ends and bundled-manager callbacks arrive, until [done]. */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Checks once more after the loop, so a timeout fails with the message "timed out".
        assertTrue("timed out", done())
    }

    private fun setOnline(online: Boolean) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Online means a connected Wi-Fi NetworkInfo and offline means no active network. The
        // broadcast announces the change, and idle delivers it to registered receivers.
        shadowOf(manager).setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertWholeIssueOnDisk() {
        assertTrue(MIBDownloadService.isIssueDownloaded(dir.path))
        // Each of the three verticals must have its own marker, besides the issue as a whole.
        listOf("contents", "cover", "feature").forEach { assertTrue(it, MIBDownloadService.isVerticalDownloaded(dir.path, it)) }
        assertEquals(124, File(dir, "verticals/cover/assets/cover.png").length())
        assertTrue(File(dir, "verticals/feature/vertical.xml").isFile)
    }

    @Test
    fun progressiveDownloadWaitsForTheNetworkThenFetchesMetadataAndEachVertical() {
        val service = service()
        // createNotifier must accept the recording class for this service.
        assertTrue(service.createNotifier(RecordingNotification::class.java))
        val binder = bind(service)
        binder.setUseSplitDownloads(true) // the progressive download switch
        // Going offline before the start makes the metadata download wait.
        setOnline(false)
        val listener = Listener()
        binder.startDownload(sample, "test-agent", dir.path, listener)

        // offline: the metadata download waits in the paused executor
        await { RecordingNotification.started.isNotEmpty() }
        Thread.sleep(300)
        assertFalse(File(dir, "issue.xml").exists())

        setOnline(true)
        // Also waits for isDownloading to clear, so the asserts run only after the task has ended
        // and not just after onComplete.
        await { listener.completed.isNotEmpty() && !binder.isDownloading(sample) }
        assertEquals(listOf(sample), listener.completed)
        assertEquals(emptyList<Int>(), listener.errors)
        assertWholeIssueOnDisk()
        assertTrue(listener.progress.any { it.first > 0 && it.second > 0 })
        // Every stage must have finished for this URL: the key with 0, a key with 1 for each of
        // cover and feature, and the key with 2.
        assertTrue(RecordingNotification.finished.containsAll(listOf(DownloadNotification.DownloadKey(0, sample),
            DownloadNotification.DownloadKey(1, sample, "cover"), DownloadNotification.DownloadKey(1, sample, "feature"),
            DownloadNotification.DownloadKey(2, sample))))

        // the state helpers read the files: a vertical without its marker, a vertical without thumbnails
        File(dir, "verticals/feature/.downloaded").delete()
        assertFalse(MIBDownloadService.isVerticalDownloaded(dir.path, "feature"))
        assertFalse(MIBDownloadService.isIssueDownloaded(dir.path))
        assertTrue(MIBDownloadService.isIssueComplete(dir.path))
        File(dir, "verticals/cover/thumbnails").deleteRecursively()
        assertFalse(MIBDownloadService.isIssueComplete(dir.path))
    }

    @Test
    fun wholeArchiveDownloadWithTheBundledManagerIsExtracted() {
        ShadowBuild.setModel("KFTT") // a Kindle: the bundled manager, not the system one
        val binder = bind(service())
        val listener = Listener()
        binder.startDownload(sample, "test-agent", dir.path, listener)

        await { listener.completed.isNotEmpty() && !binder.isDownloading(sample) }
        assertEquals(emptyList<Int>(), listener.errors)
        assertWholeIssueOnDisk()
        // The bundled manager must leave no file in the app's external Downloads folder and no
        // ValueStore entry for the URL.
        assertTrue(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.list()!!.isEmpty())
        assertFalse(ValueStore.getInstance().values.containsKey(sample))
        val manager = DownloadManagerHolder.getInstance("test-agent", context).downloadManager
        // INVALID means the bundled manager's request queue no longer knows this URI.
        assertEquals(DownloadState.INVALID, manager.downloadRequestQueue.state(Uri.parse(sample)))
    }

    /** A download of the archive that the system's DownloadManager took on for an earlier task (Robolectric's fetches nothing). */
    private fun systemDownload(status: Int) {
        // The name is built from the URL's hashCode, the name the service is expected to look for.
        // Robolectric's manager fetches nothing, so the test copies the archive into the file
        // itself.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".download_${sample.hashCode()}.mib")
        URL(sample).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        val request = DownloadManager.Request(Uri.parse(sample)).setDestinationUri(Uri.fromFile(file))
        // commit writes the id synchronously, so it is stored before the service starts reading
        // it.
        ids.edit().putLong(sample, downloads.enqueue(request)).commit()
        // The status set on the request's shadow is what the service reads back for that download
        // id.
        shadowOf(request).setStatus(status)
    }

    @Test
    fun systemDownloadOfTheArchiveIsExtracted() {
        systemDownload(DownloadManager.STATUS_SUCCESSFUL)
        val binder = bind(service())
        val listener = Listener()
        binder.startDownload(sample, "test-agent", dir.path, listener)
        await { listener.completed.isNotEmpty() && !binder.isDownloading(sample) }
        assertWholeIssueOnDisk()
        // The service must extract the existing download instead of starting its own, then remove
        // it from the system manager and drop its saved id.
        assertEquals(0, shadowOf(downloads).requestCount)
        assertFalse(ids.contains(sample))
    }

    @Test
    fun systemDownloadThatVanishedEndsWithAnError() {
        systemDownload(DownloadManager.STATUS_RUNNING)
        // The id stays saved while the manager no longer knows it, which must end in error 1 with
        // the id dropped as well.
        downloads.remove(ids.getLong(sample, -1))
        val binder = bind(service())
        val listener = Listener()
        binder.startDownload(sample, "test-agent", dir.path, listener)
        await { listener.errors.isNotEmpty() && !binder.isDownloading(sample) }
        assertEquals(listOf(1), listener.errors)
        assertTrue(listener.completed.isEmpty())
        assertFalse(ids.contains(sample))
    }

    @Test
    fun missingArchiveReachesTheErrorPath() {
        ShadowBuild.setModel("KFTT")
        val service = service()
        val binder = bind(service)
        val missing = archives + "missing.zip"
        val listener = Listener()
        binder.startDownload(missing, "test-agent", dir.path, listener)
        await { listener.errors.isNotEmpty() }
        assertEquals(listOf(8), listener.errors) // the server's answer was not the file

        // the metadata download of the progressive path: no archive directory to read
        val metadata = Listener()
        // Calling the service with a trailing 0 starts that download directly, without going
        // through the binder.
        service.startDownload(missing, "test-agent", dir.path, metadata, 0)
        await { metadata.errors.isNotEmpty() }
        assertEquals(listOf(3), metadata.errors)
        assertTrue(listener.completed.isEmpty() && metadata.completed.isEmpty())
        // Neither failure may leave an issue folder behind.
        assertFalse(dir.exists())
    }

    @Test
    fun cancelStopsTheDownload() {
        val binder = bind(service())
        binder.setUseSplitDownloads(true)
        // Offline keeps the split download waiting, and the cancel is issued once progress with a
        // known total has been reported.
        setOnline(false)
        val listener = Listener()
        binder.startDownload(sample, "test-agent", dir.path, listener)
        await { listener.progress.any { it.second > 0 } }

        binder.cancelDownload(sample)
        await { listener.errors.isNotEmpty() && !binder.isDownloading(sample) }
        // Going back online 500 ms after the cancel must not revive the download or write
        // issue.xml.
        assertEquals(listOf(6), listener.errors)
        setOnline(true)
        Thread.sleep(500)
        assertTrue(listener.completed.isEmpty())
        assertFalse(File(dir, "issue.xml").exists())

        // the whole archive through the system's DownloadManager: the cancel also removes its download
        systemDownload(DownloadManager.STATUS_RUNNING)
        // With split downloads off, the next start takes the whole-archive path, which must pick
        // up the running system download.
        binder.setUseSplitDownloads(false)
        val system = Listener()
        binder.startDownload(sample, "test-agent", dir.path, system)
        await { system.progress.size > 1 }
        binder.cancelDownload(sample)
        await { system.errors.isNotEmpty() && !binder.isDownloading(sample) }
        assertEquals(listOf(6), system.errors)
        // The cancel must also remove the system download and its saved id.
        assertEquals(0, shadowOf(downloads).requestCount)
        assertFalse(ids.contains(sample))
    }

    @Test
    fun savedQueueIsRestoredOnRestart() {
        val first = service()
        first.createNotifier(RecordingNotification::class.java)
        setOnline(false)
        // Offline, the executor takes the cover's vertical download but cannot carry it through.
        first.startVerticalDownload(sample, "test-agent", dir.path, "cover", null, 5)
        // The executor field is private, so reflection is used to see when the task is running.
        val executor = MIBDownloadService::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(first)
        await { (executor as DownloadExecutor).running.isNotEmpty() }
        // destroy returns the controller, so it leaves the list and stop does not destroy it a
        // second time.
        controllers.remove(controllers.single().destroy())
        // the shutdown wakes the paused worker, whose interrupted run of the download breaks off
        await { RecordingNotification.states.isNotEmpty() }
        // The broken-off run must leave the cover without its marker.
        assertFalse(MIBDownloadService.isVerticalDownloaded(dir.path, "cover"))

        // the new service reads the saved queue and notifier, and runs the vertical download
        service()
        await { RecordingNotification.finished.contains(DownloadNotification.DownloadKey(1, sample, "cover")) }
        assertTrue(MIBDownloadService.isVerticalDownloaded(dir.path, "cover"))
        // Both the marker and a cover asset on disk must show that the restored download finished.
        assertTrue(File(dir, "verticals/cover/assets/slide2.png").isFile)
    }
}
