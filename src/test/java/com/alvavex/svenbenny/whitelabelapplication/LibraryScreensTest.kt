package com.alvavex.svenbenny.whitelabelapplication

import android.app.Service
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.database.DataSetObserver
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import com.adi.communication.R
import com.alvavex.standin.backend.BackendStandIn
import com.alvavex.standin.billing.PlayBillingStandIn
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.ShadowXml
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryPagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductPreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.archive.ArchiveListFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The library and the drawer's screens in the main activity, the backend stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowXml::class, ShadowDeviceFilter::class])
class LibraryScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private val services = ArrayList<ServiceController<out Service>>()
    private lateinit var activity: ActivityController<WhiteLabelActivity>

    /** Creates the service and hands its binder to whoever binds it, as the system would. */
    private fun <T : Service> bindable(type: Class<T>) {
        val intent = Intent(app, type)
        val controller = Robolectric.buildService(type, intent).create()
        services.add(controller)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), controller.get().onBind(intent))
    }

    @Before
    fun start() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        backend = BackendStandIn.start()
        bindable(FulfillmentService::class.java)
        bindable(FavoritesService::class.java)
        bindable(MIBDownloadService::class.java)
        // Google Play's billing service, for a user who has not paid
        val play = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val playComponent = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
        shadowOf(app.packageManager).addResolveInfoForIntent(play, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = playComponent.packageName; name = playComponent.className }
        })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play, playComponent, PlayBillingStandIn(app))
        // The catalogue lives as long as the process: the products of an earlier test go.
        WhiteLabelManager.get()!!.resetProducts()
        activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup()
    }

    @After
    fun stop() {
        activity.pause().stop().destroy()
        services.forEach { it.destroy() }
        backend.stop()
    }

    /** Runs the main looper, where answers and bindings arrive, until [done] holds. */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    private val host get() = activity.get()

    private fun library(): ContainerFragment {
        host.switchFragment(host.getString(R.string.issues_title), 0)
        await { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.issues_title)) is ContainerFragment }
        return host.supportFragmentManager.findFragmentByTag(host.getString(R.string.issues_title)) as ContainerFragment
    }

    /** The texts a screen shows. */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The titles of the issues a tab of the library lists, once it has [count] of them. */
    private fun tab(library: ContainerFragment, position: Int, count: Int): List<String> {
        val pager = library.view!!.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = position
        val titles = { (pager.adapter as CategoryPagerAdapter).getItem(position).view
                ?.let { texts(it.findViewById(R.id.store_library_issues)).filter { t -> t.endsWith("Issue") || t == "One year" } } ?: emptyList() }
        await { titles().size == count }
        return titles()
    }

    @Test
    fun theLibrarysTabsListTheStandInsIssuesAndASearchNarrowsThem() {
        val library = library()
        // All issues: every issue and the subscription on offer; My issues: nothing bought
        assertEquals(listOf("One year", "Summer Issue", "Spring Issue", "Sample Issue"), tab(library, 0, 4))
        assertEquals(emptyList<String>(), tab(library, 1, 0))

        // the catalogue's loads settle first: one landing while a search is still pending replaces it
        var changes = 0
        val counter = object : DataSetObserver() { override fun onChanged() { changes++ } }
        WhiteLabelManager.get()!!.products.registerObserver(counter)
        do {
            val seen = changes
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        } while (changes != seen)
        WhiteLabelManager.get()!!.products.unregisterObserver(counter)

        val search = host.toolbar!!.menu.findItem(R.id.search)
        assertTrue(search.isVisible)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("spring", false)
        assertEquals(listOf("Spring Issue"), tab(library, 0, 1))
        search.collapseActionView()
        assertEquals(4, tab(library, 0, 4).size)
    }

    @Test
    fun aCategoryTabListsOnlyTheIssuesOfItsCategory() {
        val library = library()
        val pager = library.view!!.findViewById<ViewPager>(R.id.viewPager)
        await { pager.adapter!!.count == 5 }
        assertEquals("Food", pager.adapter!!.getPageTitle(4))
        assertEquals(listOf("Summer Issue"), tab(library, 4, 1))
    }

    /** The grid cells of a screen. */
    private fun cells(view: View): List<ProductItemView> = when (view) {
        is ProductItemView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aTapOnAnIssuesCoverOpensThePreviewOnThatIssue() {
        val library = library()
        tab(library, 0, 4)
        val pager = library.view!!.findViewById<ViewPager>(R.id.viewPager)
        cells(pager).first { it.product!!.title == "Spring Issue" }.findViewById<View>(R.id.image).performClick()
        await { library.childFragmentManager.findFragmentByTag("preview")?.view != null }
        val preview = library.childFragmentManager.findFragmentByTag("preview")!!.view!!
        val pages = preview.findViewById<ViewPager>(R.id.issue_preview_item_pager)
        // the pages of every issue of the grid, opened on that one
        await { pages.adapter!!.count == 4 }
        val adapter = pages.adapter as ProductPreviewAdapter
        assertEquals("Spring Issue", adapter.getProductAt(pages.currentItem)!!.title)
        assertTrue(texts(preview).contains("Spring stories and a travel guide."))
        // the reader swipes on; a change of the catalogue keeps the preview on the page now shown
        pages.currentItem = pages.currentItem + 1
        val shown = adapter.getProductAt(pages.currentItem)!!.title
        var changes = 0
        adapter.registerDataSetObserver(object : DataSetObserver() { override fun onChanged() { changes++ } })
        WhiteLabelManager.get()!!.products.applyFilter()
        await { changes > 0 }
        assertEquals(shown, adapter.getProductAt(pages.currentItem)!!.title)
    }

    @Test
    fun theFavouritesScreenListsAStoredBookmark() {
        await { host.favoritesMessenger != null }
        host.addBookmark("/issues/1001", "cover", "Cover story", 3, 2, true)
        host.switchFragment(host.getString(R.string.favorites_title), 0)
        await { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.favorites_title))?.view
                ?.let { texts(it).contains("Cover story") } == true }
    }

    @Test
    fun theNewsScreenListsTheItemsOfTheFeed() {
        await { host.rssFeedUrl != null }
        host.switchFragment(host.getString(R.string.rss_feed_title), 0)
        val list = { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.rss_feed_title))?.view
                ?.findViewById<RecyclerView>(R.id.rss_feed_recycler_view) }
        await { list()?.adapter?.itemCount == 2 }
        assertTrue(texts(list()!!).contains("Letters to the editor"))
    }

    @Test
    fun theArchiveScreenDeletesADownloadedIssue() {
        val issue = WhiteLabelManager.get()!!.products.let { products -> await { products.findProduct(1001, 0) != null }; products.findProduct(1001, 0)!! }
        await { WhiteLabelManager.get()!!.downloadService != null }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        WhiteLabelManager.get()!!.startDownload(issue)
        await { issue.state == ProductInfo.STATE_CANCELLED } // downloaded and ready to read

        host.switchFragment(host.getString(R.string.archive_title), 0)
        val archive = { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.archive_title)) as? ArchiveListFragment }
        await { archive()?.view?.let { texts(it).contains("Sample Issue") } == true }
        val list = archive()!!.view!!.findViewById<AbsListView>(R.id.archive_list)
        list.setItemChecked(0, true)
        archive()!!.onOptionsItemSelected(RoboMenuItem(R.id.delete))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { !File(issue.issueDirectory!!).exists() }
    }
}
