/*
 * Runs the reader UI under Robolectric. open parses an issue folder, adds a ReaderFragment built
 * from it to a bare FragmentActivity, and idles the main looper. The tests then inspect the
 * IssueViewPager and the VerticalFragments its adapter made. They drive the reader with JumpEvent
 * and PopupEvent on the default EventBus, with touch events, with the TOC and search dialogs, and
 * with a bound MIBDownloadService. close destroys the activity and clears sticky events, so
 * nothing posted in one test reaches the next. The search tests first run IssueAssetExtractor on a
 * copy of the sample so that search text exists to be found.
 */
package com.alvavex.svenbenny.mibkit

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.model.MediaBlock
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView
import android.os.Environment
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.alvavex.svenbenny.mibkit.dialogs.SearchDialog
import com.alvavex.svenbenny.mibkit.dialogs.TocDialog
import com.alvavex.svenbenny.mibkit.model.SearchText
import com.alvavex.svenbenny.mibkit.utils.IssueAssetExtractor
import com.alvavex.standin.backend.BackendStandIn
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment2
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import org.robolectric.shadows.ShadowStatFs
import java.util.zip.ZipFile
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.ImageView
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.PopupEvent
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.views.InlinePopupView
import com.alvavex.svenbenny.mibkit.views.SlideShowPageIndicator
import com.alvavex.svenbenny.mibkit.views.SlideShowViewPager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.alvavex.svenbenny.mibkit.views.TowerContentView
import java.time.Duration
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.mibkit.adapters.IssueFragmentPagerAdapter
import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parser.IssueParser
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/** A plain host for the reader, as HelpFragment and IssueFragment host it. */
class ReaderHost : FragmentActivity()

/**
 * Builds its whole view through IssueViewFactory from the arguments open puts in. mibUrl and
 * userAgent are null for an issue read from disk, and both are set only in the progressive
 * download test.
 */
class ReaderFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // Relies on open setting the bundle before the fragment is added.
        val args = arguments!!
        return IssueViewFactory().createIssueView(this, null, 0, args.getParcelable<MIBIssue>("issue")!!,
            args.getString("mibUrl"), args.getString("userAgent"))
    }
}

/** The sample issue of the backend stand-in in the reader. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowXml::class])
class ReaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sample = File("stubs/backend/issues/sample").absoluteFile
    private lateinit var controller: ActivityController<ReaderHost>

    /**
     * Parses before building the activity, so a broken issue fails at the !! rather than inside
     * the fragment. commitNow attaches the fragment at once, and idle then runs whatever its views
     * posted to the main looper.
     */
    private fun open(issuePath: String, mibUrl: String? = null): ReaderHost {
        val issue = IssueParser.parseIssue(issuePath, context.resources)!!
        controller = Robolectric.buildActivity(ReaderHost::class.java).setup()
        val fragment = ReaderFragment()
        fragment.arguments = Bundle().apply {
            putParcelable("issue", issue)
            putString("mibUrl", mibUrl)
            // A user agent is given only together with a download URL.
            putString("userAgent", if (mibUrl != null) "test-agent" else null)
        }
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return controller.get()
    }

    /**
     * Runs everything queued on the main looper. The tests call it after posting events or showing
     * dialogs so that posted work is done before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Looked up on every access, so it always reads the pager of the current controller's
     * activity.
     */
    private val pager get() = controller.get().findViewById<IssueViewPager>(AppResources.Ids.pager)

    /**
     * Null where the adapter holds no VerticalFragment at that position, as for a vertical that is
     * still loading.
     */
    private fun fragmentAt(position: Int): VerticalFragment? =
        (pager.adapter as IssueFragmentPagerAdapter).getFragmentAt(position)

    @After
    fun close() {
        // A test that fails before calling open leaves controller uninitialized, hence the check.
        if (::controller.isInitialized) controller.destroy()
        // Sticky events stay in the default EventBus after the activity is gone, so they are
        // cleared between tests.
        EventBus.getDefault().removeAllStickyEvents()
    }

    /**
     * The popup's view id is RenderUtils.positiveHash of the string pop:info, so the lookup needs
     * no reference to the view.
     */
    private fun popupOf(fragment: VerticalFragment): View =
        fragment.view!!.findViewById(RenderUtils.positiveHash("pop:info"))

    @Test
    fun sampleIssueShowsItsFirstVerticalWithDeckAndTower() {
        open(sample.path)
        assertEquals(0, pager.currentItem)
        val cover = fragmentAt(0)!!
        // the deck: one slide holding the gallery slideshow of two images
        assertEquals(1, cover.deckViewPager.count)
        // The first slide's page is found under the view id 0.
        val slide = cover.deckViewPager.findViewById<ViewGroup>(0)
        val slideshow = slide.findViewById<SlideShowViewPager>(AppResources.Ids.view_pager)
        assertEquals(2, (slideshow.adapter as SlideShowAdapter).blockCount)
        // the tower: the cover image with its clickable area, the hidden popup and the html block
        val tower = cover.towerView.findViewById<TowerContentView>(AppResources.Ids.towerFrame)
        // javaClass compares exact classes, so a subclass of one of these views would not satisfy
        // containsAll.
        val kinds = (0 until tower.childCount).map { tower.getChildAt(it).javaClass }
        assertTrue(kinds.containsAll(listOf(ImageView::class.java, ClickableAreaBlock.ClickableAreaView::class.java,
            InlinePopupView::class.java, WebView::class.java)))
        // The popup sits in the tower but stays hidden until it is opened.
        assertEquals(View.INVISIBLE, popupOf(cover).visibility)
        // the page after it is made as well
        assertEquals("feature-1", fragmentAt(1)!!.verticalId)
        // the scrubber shows each vertical's thumbnail
        val scrubber = controller.get().findViewById<android.widget.AdapterView<*>>(com.adi.communication.R.id.scrubber)
        // Builds scrubber row 0 without a recycled view, so the thumbnail's visibility is whatever
        // getView sets.
        val thumb = scrubber.adapter.getView(0, null, scrubber)
        assertEquals(View.VISIBLE, thumb.findViewById<View>(AppResources.Ids.scrubber_thumbnail).visibility)
    }

    @Test
    fun aLoopingSlideshowShowsADotPerSlideAndItsFilledDotWrapsAround() {
        open(sample.path)
        val slide = fragmentAt(0)!!.deckViewPager.findViewById<ViewGroup>(0)
        val slideshow = slide.findViewById<SlideShowViewPager>(AppResources.Ids.view_pager)
        val indicator = slide.findViewById<SlideShowPageIndicator>(AppResources.Ids.slideShowPageIndicator)
        val slides = (slideshow.adapter as SlideShowAdapter).blockCount
        // the dots as drawn, left to right: whether each is the filled one
        val dots = {
            val circles = ArrayList<Pair<Float, Boolean>>()
            indicator.draw(object : Canvas(Bitmap.createBitmap(800, 40, Bitmap.Config.ARGB_8888)) {
                // Records every circle the indicator draws: its x position, and whether it was
                // drawn with the fill style and the indicator's fill colour. The check stops a
                // draw loop that never ends after 1000 circles.
                override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                    check(circles.size < 1000) { "no end of dots" }
                    // The lambda then groups circles by x, so a dot drawn as an outline and then
                    // as a fill counts once, and counts as filled if any of its draws was. Sorting
                    // by x lists the dots from left to right.
                    circles.add(cx to (paint.style == Paint.Style.FILL && paint.color == indicator.fillColor))
                }
            })
            circles.groupBy({ it.first }, { it.second }).toSortedMap().values.map { it.any { filled -> filled } }
        }
        // Moves to the last slide of the current loop. For example, with 2 slides and current item
        // 1000, 1000 % 2 = 0, so the target is 1000 + 2 - 1 - 0 = 1001, which is slide index 1.
        slideshow.setCurrentItem(slideshow.currentItem + slides - 1 - slideshow.currentItem % slides, false)
        // Only the last dot may be filled; for two slides the list is [false, true].
        assertEquals(List(slides) { it == slides - 1 }, dots())
        slideshow.setCurrentItem(slideshow.currentItem + 1, false)
        // One step past the last slide lands on slide 0 of the next loop, so the filled dot wraps
        // back to the first.
        assertEquals(List(slides) { it == 0 }, dots())
    }

    @Test
    fun jumpEventsMoveThePager() {
        open(sample.path)
        // $last picks the last vertical, and the segment after it names a block in that vertical;
        // the dollar sign is escaped in the Kotlin string.
        EventBus.getDefault().post(JumpEvent().apply { mPath = "/\$last/feature-image" })
        idle()
        assertEquals(1, pager.currentItem)
        // the block jump reached the last vertical, which took the event
        assertNull(EventBus.getDefault().getStickyEvent(ScrollToBlockEvent::class.java))
        EventBus.getDefault().post(JumpEvent().apply { mPath = "/\$first" })
        idle()
        assertEquals(0, pager.currentItem)
        // $next from the first vertical moves to index 1.
        EventBus.getDefault().post(JumpEvent().apply { mPath = "/\$next" })
        idle()
        assertEquals(1, pager.currentItem)
        // a link names its vertical
        EventBus.getDefault().post(JumpEvent().apply { mPath = "/cover" })
        idle()
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun popupOpensAndCloses() {
        open(sample.path)
        val cover = fragmentAt(0)!!
        // The visibility is checked without idling, so opening and closing must happen during post
        // itself.
        EventBus.getDefault().post(PopupEvent().apply { mPopup = "info"; mAction = "open" })
        assertEquals(View.VISIBLE, popupOf(cover).visibility)
        EventBus.getDefault().post(PopupEvent().apply { mPopup = "info"; mAction = "close" })
        assertEquals(View.INVISIBLE, popupOf(cover).visibility)
    }

    @Test
    fun tappingAClickableAreaRunsItsAction() {
        val host = open(sample.path)
        val cover = fragmentAt(0)!!
        val tower = cover.towerView.findViewById<TowerContentView>(AppResources.Ids.towerFrame)
        val area = (0 until tower.childCount).map { tower.getChildAt(it) }.single { it is ClickableAreaBlock.ClickableAreaView }
        // The centre of the area in window coordinates, which is what touch dispatch through the
        // decor view expects.
        val at = IntArray(2).also { area.getLocationInWindow(it) }
        val x = at[0] + area.width / 2f
        val y = at[1] + area.height / 2f
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, form a tap that travels through the
        // whole view tree to the area.
        host.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        host.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // the area runs its link (popup://info) after its highlight delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.VISIBLE, popupOf(cover).visibility)
    }

    @Test
    fun verticalNotYetDownloadedShowsItsLoadingPageUntilTheDownloadEnds() {
        // The backend and the service are released in finally, even when an assert fails.
        val backend = BackendStandIn.start()
        val service = Robolectric.buildService(MIBDownloadService::class.java).create()
        try {
            // the issue as the progressive download leaves it: its metadata, the cover downloaded
            val dir = File(context.filesDir, "issues/sample")
            // Unpacks the sample's metadata.zip into the issue folder, giving the issue.xml and
            // vertical files that a progressive download fetches first.
            ZipFile(File(sample, "metadata.zip")).use { zip ->
                zip.entries().asSequence().forEach { e ->
                    val out = File(dir, e.name).apply { parentFile!!.mkdirs() }
                    zip.getInputStream(e).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
            // Only the cover gets a .downloaded marker; feature has none, so the reader shows a
            // loading page for it.
            File(dir, "verticals/cover/.downloaded").createNewFile()
            // Registers free space for the external storage folder, so the service's space check
            // passes.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
            val binder = service.get().onBind(Intent(context, MIBDownloadService::class.java))
            // Makes the reader's bindService call for MIBDownloadService receive this binder.
            shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, MIBDownloadService::class.java), binder)

            // A non-null mibUrl has the reader treat the issue as one still downloading from the
            // archive URL on the backend.
            val host = open(dir.path, context.getString(com.adi.communication.R.string.service_plus_url) + "archives/sample.zip")
            // The loading page is a VerticalFragment2 among the ReaderFragment's child fragments,
            // so the adapter has no VerticalFragment at position 1 yet.
            val loading = host.supportFragmentManager.fragments.filterIsInstance<ReaderFragment>().single().childFragmentManager.fragments
                .filterIsInstance<VerticalFragment2>().single().view!!
            assertEquals("feature", loading.findViewById<TextView>(AppResources.Ids.vertical_name).text.toString())
            assertNull(fragmentAt(1))

            // Polls for up to 20 seconds, idling the main looper so the service's callbacks run,
            // until position 1 is rebuilt as a VerticalFragment.
            val deadline = System.currentTimeMillis() + 20_000
            while (fragmentAt(1) == null && System.currentTimeMillis() < deadline) {
                idle()
                Thread.sleep(10)
            }
            // downloaded, the page is made again as the vertical itself
            assertTrue(MIBDownloadService.isVerticalDownloaded(dir.path, "feature"))
            assertEquals("feature-1", fragmentAt(1)!!.verticalId)
        } finally {
            service.destroy()
            backend.stop()
        }
    }

    @Test
    fun tocDialogShowsTheContentsVerticalAndClosesOnAJump() {
        val host = open(sample.path)
        // The dialog gets its own parsed issue and shows the contents vertical, whose tower holds
        // two clickable areas.
        val toc = TocDialog.newInstance(IssueParser.parseIssue(sample.path, context.resources)!!)
        toc.show(host.supportFragmentManager, "toc")
        idle()
        val tower = toc.view!!.findViewById<TowerContentView>(AppResources.Ids.towerFrame)
        assertEquals(2, (0 until tower.childCount).count { tower.getChildAt(it) is ClickableAreaBlock.ClickableAreaView })
        // A jump while the dialog is showing must dismiss it and still move the pager.
        EventBus.getDefault().post(JumpEvent().apply { mPath = "/\$next" })
        idle()
        assertNull(host.supportFragmentManager.findFragmentByTag("toc"))
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun searchDialogFindsTextAndJumpsToItsVertical() {
        // the issue as the reader keeps it, with the search text extracted
        val dir = File(context.filesDir, "issues/searchable")
        sample.copyRecursively(dir, overwrite = true)
        // Writes the search text files that SearchDialog reads, as decompressing an archive does.
        IssueAssetExtractor.processIssue(context, dir.path)
        val host = open(dir.path)
        // Moves to the feature vertical first, so selecting the cover hit has to bring the pager
        // back to index 0.
        EventBus.getDefault().post(JumpEvent().apply { mPath = "/\$next" })
        idle()
        val search = SearchDialog.newInstance(IssueParser.parseIssue(dir.path, context.resources)!!)
        search.show(host.supportFragmentManager, "search")
        idle()
        val query = search.view!!.findViewById<SearchView>(AppResources.Ids.search_text)
        val results = search.view!!.findViewById<ListView>(AppResources.Ids.searched_list)
        // a search that finds nothing takes the last one's hits off the list
        query.setQuery("sample", true)
        query.setQuery("nowhere", true)
        assertNull(results.adapter)
        query.setQuery("sample", true)
        // Only the cover's text contains sample, which gives exactly one hit.
        assertEquals(1, results.adapter.count)
        assertEquals("cover", (results.adapter.getItem(0) as SearchText).name)
        // With a null view and id 0, performItemClick still runs the list's item listener for row
        // 0.
        results.performItemClick(null, 0, 0)
        idle()
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun searchFindsAWordInAVerticalWhoseLinkHoldsMAndG() {
        // the sample's feature vertical under the link "imaging", with a text of its own
        val dir = File(context.filesDir, "issues/imaging")
        sample.copyRecursively(dir, overwrite = true)
        // Both the folder and every quoted "feature" in issue.xml become imaging, so the link and
        // the folder still agree.
        File(dir, "verticals/feature").renameTo(File(dir, "verticals/imaging"))
        File(dir, "issue.xml").writeText(File(dir, "issue.xml").readText().replace("\"feature\"", "\"imaging\""))
        // One paragraph holding Travel; the query travel must still find it, so the match ignores
        // case.
        File(dir, "verticals/imaging/vertical_text.xml").writeText("<vertical_text><p pixel=\"0 1\">Travel notes.</p></vertical_text>")
        val results = searchTravel(dir)
        // The ?. calls turn a missing adapter into a null name, so a search with no hits fails on
        // the assert rather than with a NullPointerException.
        assertEquals("imaging", (results.adapter?.getItem(0) as SearchText?)?.name)
        results.performItemClick(null, 0, 0)
        idle()
        // The renamed vertical is still second in the issue, so its hit jumps to index 1.
        assertEquals(1, pager.currentItem)
    }

    /** Extracts the issue's texts as the download does, opens it and searches it for "travel". */
    private fun searchTravel(dir: File): ListView {
        IssueAssetExtractor.processIssue(context, dir.path)
        val host = open(dir.path)
        val search = SearchDialog.newInstance(IssueParser.parseIssue(dir.path, context.resources)!!)
        search.show(host.supportFragmentManager, "search")
        idle()
        // Submitting runs the search at once, so the list returned below already holds its
        // results.
        search.view!!.findViewById<SearchView>(AppResources.Ids.search_text).setQuery("travel", true)
        return search.view!!.findViewById(AppResources.Ids.searched_list)
    }

    @Test
    fun searchFindsEveryParagraphOfAPage() {
        val dir = File(context.filesDir, "issues/paragraphs")
        sample.copyRecursively(dir, overwrite = true)
        // Twenty paragraphs that each contain Travel: the search must list a row per paragraph,
        // giving 20, not one row per vertical.
        File(dir, "verticals/feature/vertical_text.xml").writeText("<vertical_text>" +
            (1..20).joinToString("") { "<p pixel=\"0 1\">Travel note $it.</p>" } + "</vertical_text>")
        val results = searchTravel(dir)
        assertEquals(20, results.adapter?.count)
    }

    @Test
    fun modalVideoOpensInMediaActivity() {
        // With displayMode 1, the play action must start MediaActivity; the block's layout size is
        // carried over to the video view.
        val block = MediaBlock().apply {
            displayMode = 1; resourceName = "clip"; layoutWidth = 200; layoutHeight = 120
            setUri(Uri.fromFile(File(context.filesDir, "clip.mp4")))
        }
        VerticalActionHandler.handleMediaAction(context, View(context), null, block, "play", "cover-1", "sample-2024-01")
        // The intent the handler started through the application context.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(MediaActivity::class.java.name, intent.component!!.className)
        val media = Robolectric.buildActivity(MediaActivity::class.java, intent).setup().get()
        val video = media.findViewById<AlvaVexVideoView>(AppResources.Ids.mediaVideoView)
        // The video view takes the block's layout size of 200 by 120.
        assertEquals(200, video.layoutParams.width)
        assertEquals(120, video.layoutParams.height)
    }
}
