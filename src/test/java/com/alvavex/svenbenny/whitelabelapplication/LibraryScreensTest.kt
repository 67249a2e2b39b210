/*
 * Drives the main activity's drawer sections through switchFragment and checks what the library,
 * favourites, news and archive screens show for the backend's catalogue. The library helper opens
 * the issues section and waits for its ContainerFragment. The tab helper then reads the issue
 * titles of one pager page, polling until the expected count appears. Every wait goes through the
 * inherited await, which idles the main looper so that bindings, network answers and catalogue
 * loads arrive. Each download first waits for a bound download service and registers free space on
 * StatFs before startDownload is called.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface
import android.database.DataSetObserver
import android.os.Environment
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.AbsListView
import com.adi.communication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryPagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductPreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.archive.ArchiveListFragment
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The library and the drawer's screens in the main activity, the backend stand-in behind it. */
class LibraryScreensTest : MainScreenTest() {
    /**
     * This is a getter, not a stored value: activity is lateinit and is set only in the base
     * class's start(), which runs after this class is constructed, so reading it in an initialiser
     * would throw.
     */
    private val host get() = activity.get()

    /**
     * Opens the issues section and returns its fragment once the fragment manager holds it under
     * the section's title tag; the lookup is repeated after the wait because the transaction
     * commits while the looper idles.
     */
    private fun library(): ContainerFragment {
        host.switchFragment(host.getString(R.string.issues_title), 0)
        await { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.issues_title)) is ContainerFragment }
        return host.supportFragmentManager.findFragmentByTag(host.getString(R.string.issues_title)) as ContainerFragment
    }


    /** The titles of the issues a tab of the library lists, once it has [count] of them. */
    private fun tab(library: ContainerFragment, position: Int, count: Int): List<String> {
        val pager = library.view!!.findViewById<ViewPager>(R.id.viewPager)
        // Titles are the visible TextViews of the page's store_library_issues view that end in
        // "Issue", plus the subscription's "One year" label. A page whose view is not created yet
        // gives an empty list, so the wait keeps polling instead of failing.
        val titles = { (pager.adapter as CategoryPagerAdapter).getItem(position).view
                ?.let { texts(it.findViewById(R.id.store_library_issues)).filter { t -> t.endsWith("Issue") || t == "One year" } } ?: emptyList() }
        // set again while waiting: the categories, as they arrive, reopen the page an earlier test left (a static)
        await { pager.currentItem = position; titles().size == count }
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
        // Counts each onChanged the catalogue sends, so the loop below can tell when loads have
        // stopped.
        val counter = object : DataSetObserver() { override fun onChanged() { changes++ } }
        WhiteLabelManager.get()!!.products.registerObserver(counter)
        // Each round runs 50 idle-and-sleep steps, at least 500 ms; the loop ends only after a
        // whole round passes with no new change.
        do {
            val seen = changes
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        } while (changes != seen)
        // The catalogue outlives the test, so the counter is removed before the search starts.
        WhiteLabelManager.get()!!.products.unregisterObserver(counter)

        val search = host.toolbar!!.menu.findItem(R.id.search)
        assertTrue(search.isVisible)
        // The search item is expanded before its query is set on the SearchView it shows.
        search.expandActionView()
        (search.actionView as SearchView).setQuery("spring", false)
        // With the query "spring", tab 0 narrows from four entries to one; the "One year"
        // subscription entry goes too.
        assertEquals(listOf("Spring Issue"), tab(library, 0, 1))
        search.collapseActionView()
        // Collapsing the search brings back all four entries, checked here by count only.
        assertEquals(4, tab(library, 0, 4).size)
    }

    @Test
    fun closingASearchBringsBackTheArchiveButtonOfADownloadedIssue() {
        val library = library()
        // Waits for the All issues page to list its four entries, so that page's view and header
        // exist before header reads them.
        tab(library, 0, 4)
        // Looks the view up by id in page 0's header afresh on each call instead of holding one
        // found earlier.
        val header = { id: Int -> (library.view!!.findViewById<ViewPager>(R.id.viewPager).adapter as CategoryPagerAdapter)
                .getItem(0).view!!.findViewById<View>(id) }
        // the stand-in features nothing; a finished download shows the archive button
        assertEquals(null, WhiteLabelManager.get()!!.featuredProduct)
        await { WhiteLabelManager.get()!!.downloadService != null }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        // Downloads issue 1001; the wait below ends once the header shows its archive button.
        WhiteLabelManager.get()!!.startDownload(WhiteLabelManager.get()!!.products.findProduct(1001, 0)!!)
        await { header(R.id.featured_content_archive_button).visibility == View.VISIBLE }

        val search = host.toolbar!!.menu.findItem(R.id.search)
        search.expandActionView()
        // An expanded search hides the whole archiveButtonsLayout, not only the archive button
        // inside it.
        await { header(R.id.archiveButtonsLayout).visibility == View.GONE }
        search.collapseActionView()
        // One idle lets the collapse's updates run, since the visibilities below are read once
        // without a wait.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, header(R.id.archiveButtonsLayout).visibility)
        assertEquals(View.VISIBLE, header(R.id.featured_content_archive_button).visibility)
    }

    @Test
    fun aCategoryTabListsOnlyTheIssuesOfItsCategory() {
        val library = library()
        val pager = library.view!!.findViewById<ViewPager>(R.id.viewPager)
        // The pager holds five pages once the categories arrive; the Food category is the last
        // one, at index 4.
        await { pager.adapter!!.count == 5 }
        assertEquals("Food", pager.adapter!!.getPageTitle(4))
        assertEquals(listOf("Summer Issue"), tab(library, 4, 1))
    }

    @Test
    fun aTapOnAnIssuesCoverOpensThePreviewOnThatIssue() {
        val library = library()
        tab(library, 0, 4)
        val pager = library.view!!.findViewById<ViewPager>(R.id.viewPager)
        // Taps the cover image of the Spring Issue's cell; the preview opens as the library's
        // child fragment tagged "preview".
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
        // Re-running the catalogue's filter makes the preview adapter notify its observer;
        // afterwards the same page index must still show the recorded product.
        WhiteLabelManager.get()!!.products.applyFilter()
        await { changes > 0 }
        assertEquals(shown, adapter.getProductAt(pages.currentItem)!!.title)
    }

    @Test
    fun theFavouritesScreenListsAStoredBookmark() {
        // The activity's favoritesMessenger must be set before addBookmark is called.
        await { host.favoritesMessenger != null }
        host.addBookmark("/issues/1001", "cover", "Cover story", 3, 2, true)
        host.switchFragment(host.getString(R.string.favorites_title), 0)
        await { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.favorites_title))?.view
                ?.let { texts(it).contains("Cover story") } == true }
    }

    @Test
    fun theNewsScreenListsTheItemsOfTheFeed() {
        // The news section needs the activity's rssFeedUrl, which starts out null, so the test
        // waits for it before switching.
        await { host.rssFeedUrl != null }
        host.switchFragment(host.getString(R.string.rss_feed_title), 0)
        val list = { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.rss_feed_title))?.view
                ?.findViewById<RecyclerView>(R.id.rss_feed_recycler_view) }
        // Waits until the feed's two items reach the adapter before reading their texts.
        await { list()?.adapter?.itemCount == 2 }
        assertTrue(texts(list()!!).contains("Letters to the editor"))
    }

    @Test
    fun theArchiveScreenDeletesADownloadedIssue() {
        // Waits inside let until the catalogue holds product 1001, then takes that object, whose
        // state the download wait below reads.
        val issue = WhiteLabelManager.get()!!.products.let { products -> await { products.findProduct(1001, 0) != null }; products.findProduct(1001, 0)!! }
        await { WhiteLabelManager.get()!!.downloadService != null }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        WhiteLabelManager.get()!!.startDownload(issue)
        await { issue.state == ProductInfo.STATE_READY }

        host.switchFragment(host.getString(R.string.archive_title), 0)
        val archive = { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.archive_title)) as? ArchiveListFragment }
        await { archive()?.view?.let { texts(it).contains("Sample Issue") } == true }
        val list = archive()!!.view!!.findViewById<AbsListView>(R.id.archive_list)
        // Checking row 0 selects the only downloaded issue for the delete action, which is then
        // called directly with a RoboMenuItem.
        list.setItemChecked(0, true)
        archive()!!.onOptionsItemSelected(RoboMenuItem(R.id.delete))
        // The idle brings up the confirmation dialog; its positive button confirms, and the wait
        // ends once the issue's directory is gone from disk.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { !File(issue.issueDirectory!!).exists() }
    }
}
