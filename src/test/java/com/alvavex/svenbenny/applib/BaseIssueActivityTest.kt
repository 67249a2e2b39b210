package com.alvavex.svenbenny.applib

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.database.Cursor
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import com.alvavex.standin.backend.BackendStandIn
import android.webkit.WebView
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.favorites.FavoritesAdapter
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import com.alvavex.svenbenny.applib.fragment.IssueFragment
import com.alvavex.svenbenny.applib.fragment.RetainedFragment
import com.alvavex.svenbenny.applib.fragment.ZipReaderFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.ShadowXml
import com.alvavex.svenbenny.mibkit.dialogs.TocDialog
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import de.greenrobot.event.EventBus
import java.io.File
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.google.firebase.iid.FirebaseInstanceId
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The issue activity with the services it binds, the backend stand-in behind FulfillmentService. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowXml::class])
class BaseIssueActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    /**
     * Every controller that bindable creates, kept so that stop can destroy each service after the
     * activity is gone.
     */
    private val services = ArrayList<ServiceController<out Service>>()
    private lateinit var activity: ActivityController<BaseIssueActivity>

    /** Creates the service and hands its binder to whoever binds it, as the system would. */
    private fun <T : Service> bindable(type: Class<T>): T {
        val intent = Intent(app, type)
        // onBind is called once here, and that one binder is what later binds of this intent
        // receive.
        val controller = Robolectric.buildService(type, intent).create()
        services.add(controller)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), controller.get().onBind(intent))
        return controller.get()
    }

    @Before
    fun start() {
        // Set before any service or the activity is created, so whatever reads ANDROID_ID during
        // creation finds a value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // The returned instance is kept for its received log and for stop.
        backend = BackendStandIn.start()
        bindable(FulfillmentService::class.java)
        bindable(FavoritesService::class.java)
        // setup takes the activity to resumed, which is why stop starts with pause.
        activity = Robolectric.buildActivity(BaseIssueActivity::class.java).setup()
    }

    @After
    fun stop() {
        activity.pause().stop().destroy()
        // Services are destroyed only after the activity, so nothing is still bound to a destroyed
        // service.
        services.forEach { it.destroy() }
        backend.stop()
    }

    /** Runs the main looper, where answers and bindings arrive, until [done] holds. */
    private fun await(done: () -> Boolean) {
        // Gives up after 10 seconds; each pass runs what is posted to the main looper and then
        // sleeps 5 ms so other threads can progress.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // done is checked once more, so a timeout fails the test instead of returning quietly.
        assertTrue(done())
    }

    /**
     * The !! calls throw if FavoritesService has no instance or database; start created the
     * service, so both should exist by the time a test runs.
     */
    private fun bookmarks(): Cursor = FavoritesService.instance!!.database!!.readableDatabase
            .rawQuery(FavoritesDatabaseHelper.allBookmarksQuery, null)

    /**
     * use closes the cursor once it has been counted.
     */
    private fun bookmarkCount(): Int = bookmarks().use { it.count }

    @Test
    fun thePushTokenReachesTheBackendsDeviceEndpoint() {
        val token = FirebaseInstanceId.getInstance().token
        await { backend.received.contains("device $token") }
    }

    @Test
    fun aBookmarkAddedThroughTheActivityIsListedAndItsRemoveButtonRemovesIt() {
        val host = activity.get()
        // addBookmark goes through favoritesMessenger, so the test waits for the activity's
        // binding to set it before adding.
        await { host.favoritesMessenger != null }
        host.addBookmark("/issues/42", "cover", "Cover story", 3, 2, true)
        // The add is asynchronous, so the row count is polled rather than read once.
        await { bookmarkCount() == 1 }
        assertTrue(host.isBookmarked("/issues/42", "cover"))

        // The adapter starts with no cursor; nameColumn is mapped onto vertical_name, the field
        // asserted below.
        val adapter = FavoritesAdapter(host, R2.layout.favorites_item, null,
                arrayOf(FavoritesDatabaseHelper.nameColumn), intArrayOf(R2.id.vertical_name), FavoritesDatabaseHelper.flags)
        adapter.swapCursor(bookmarks())
        // Position 0 is the only bookmark, so its row should show the name given to addBookmark.
        val row = adapter.getView(0, null, ListView(host))
        assertEquals("Cover story", row.findViewById<TextView>(R2.id.vertical_name).text.toString())

        row.findViewById<View>(R2.id.remove_bookmark_button).performClick()
        await { bookmarkCount() == 0 }
        // The adapter's cursor is closed here because swapCursor does not close the cursor it
        // takes in.
        adapter.cursor.close()
    }

    @Test
    fun anIssueOpensInTheReaderUnderTheNowReadingTagOnLoadNewMIBEvent() {
        val host = activity.get()
        val sample = File("stubs/backend/issues/sample").absolutePath
        EventBus.getDefault().post(LoadNewMIBEvent().apply { mMIBPath = sample })
        // One idle runs the fragment transaction the event starts, so the lookup below finds the
        // reader.
        shadowOf(Looper.getMainLooper()).idle()

        // The cast throws if the fragment under that tag is not an IssueFragment, which also fails
        // the test.
        val reader = host.supportFragmentManager.findFragmentByTag(host.getString(R.string.nowreading_title)) as IssueFragment
        assertEquals(sample, reader.issue!!.issueUrl)
        assertTrue(reader.view!!.findViewById<View>(R.id.pager) is IssueViewPager)
        // the issue's audio plays through the player the activity keeps for it
        val player = RetainedFragment.findOrCreate<PlaylistPlayer>(host.supportFragmentManager, BaseIssueActivity.audioPlaylistTag).value!!
        // The player id is the path's hashCode, so the same path always maps to the same id.
        assertEquals(sample.hashCode(), player.id)

        // the reader's menu items show while reading, unless a screen over it hides them
        val menu = PopupMenu(host, reader.view).menu
        host.onCreateOptionsMenu(menu)
        // onPrepareOptionsMenu applies the current visibility; it is called again after each event
        // to see the change.
        host.onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.tocActionItem).isVisible)
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(View.GONE))
        host.onPrepareOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.tocActionItem).isVisible)
        // Restored to VISIBLE so that the item can be selected below.
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(View.VISIBLE))

        host.onOptionsItemSelected(menu.findItem(R.id.tocActionItem))
        // The dialog is shown through a transaction, which the idle runs before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.supportFragmentManager.findFragmentByTag("toc") is TocDialog)
    }

    @Test
    fun theHtmlReaderShowsTheLocalIndexPageOfTheContentFolder() {
        val folder = File(app.filesDir, "content/html")
        folder.mkdirs()
        File(folder, "index.html").writeText("<html><body>Hello</body></html>")
        val host = activity.get()
        // The trailing separator matters because the loaded URL below is this path followed by the
        // file name.
        host.setContentPath(folder.path + File.separator)
        host.switchFragment(host.getString(R.string.non_mib_content_title), 0)
        shadowOf(Looper.getMainLooper()).idle()

        val reader = host.supportFragmentManager.findFragmentByTag(host.getString(R.string.non_mib_content_title)) as ZipReaderFragment
        assertEquals("file://" + folder.path + "/index.html", shadowOf(reader.view as WebView).lastLoadedUrl)
        assertTrue(host.isFullScreenFragmentVisible())
    }
}
