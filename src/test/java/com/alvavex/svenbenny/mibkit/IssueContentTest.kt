/*
 * Checks that the sample issue folder parses into an issue, its verticals, tower and deck blocks
 * and popups, and that a parsed vertical comes back whole from a Parcel. It also checks that
 * malformed, missing or edited copies of the folder behave as expected. The archive tests zip the
 * sample folder, hand the zip to Decompressor, and wait for a done event on the default EventBus
 * through the shared Recorder. The Recorder is unregistered after each test, and its latch counts
 * down only once, so decompress can usefully run once per test. Every edited copy or archive is
 * written under the Robolectric cache or files folder, so the sample folder itself is only read.
 */
package com.alvavex.svenbenny.mibkit

import android.os.Parcel
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.model.Block
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock
import com.alvavex.svenbenny.mibkit.model.HtmlBlock
import com.alvavex.svenbenny.mibkit.model.ImageBlock
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.model.PopupInfo
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock
import com.alvavex.svenbenny.mibkit.model.Vertical
import com.alvavex.svenbenny.mibkit.model.VerticalListElement
import com.alvavex.svenbenny.mibkit.parser.IssueParser
import com.alvavex.svenbenny.mibkit.parser.VerticalParser
import com.alvavex.svenbenny.mibkit.utils.Decompressor
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.xml.sax.SAXException
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The sample issue of the backend stand-in, read as the reader reads it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowXml::class])
class IssueContentTest {

    /**
     * The relative path is resolved against the working directory of the test run, so the tests
     * must run from the folder that holds stubs/backend.
     */
    private val sample = File("stubs/backend/issues/sample").absoluteFile
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Collects the DecompressEvents posted to the default EventBus, which calls the onEvent method
     * of a registered object. The list is synchronized and the wait uses a latch because delivery
     * may come from another thread than the test's.
     */
    class Recorder {
        val events: MutableList<DecompressEvent> = Collections.synchronizedList(ArrayList())
        // Opened by the first event whose isDone is set; later done events leave it at zero.
        val done = CountDownLatch(1)
        fun onEvent(event: DecompressEvent) {
            events.add(event)
            if (event.isDone) done.countDown()
        }
    }

    private val recorder = Recorder()

    /**
     * Runs after every test, so a recorder registered in one test never receives the events of the
     * next.
     */
    @After
    fun unregister() {
        EventBus.getDefault().unregister(recorder)
    }

    /**
     * Reads verticals/<link>/vertical.xml under the issue folder; the remaining arguments are the
     * same fixed values for every vertical read in this class.
     */
    private fun parseVertical(issuePath: String, link: String, guid: String): Vertical =
        VerticalParser.parseVertical("$issuePath/verticals/$link/vertical.xml", 1, false, 1f, issuePath, guid)

    @Test
    fun sampleIssueParsesIntoVerticalsAndBlocks() {
        // parseIssue returns null for a folder without issue.xml, so the !! makes a missing sample
        // fail here at once.
        val issue: MIBIssue = IssueParser.parseIssue(sample.path, context.resources)!!
        assertEquals("sample-2024-01", issue.issueGuid)
        assertEquals(listOf(VerticalListElement("cover", "cover", "cover-1"), VerticalListElement("feature", "feature", "feature-1")), issue.verticals)
        assertEquals(VerticalListElement("contents", "contents", "contents-1"), issue.titleElement)
        assertEquals(1024, issue.issueHeight)
        assertEquals(768, issue.issueWidth)
        assertEquals("feature", issue.findVerticalValue("feature"))
        // The issue's zoom must equal the hotZoneMargin dimension exactly, with a tolerance of
        // zero.
        assertEquals(context.resources.getDimension(R.dimen.hotZoneMargin), issue.zoom, 0f)

        val cover = parseVertical(sample.path, "cover", issue.issueGuid)
        // The tower has three block groups; the asserts read group 0 (the image and its clickable
        // area) and group 2 (the html block and its transition).
        val tower = cover.tower.blocks
        assertEquals(3, tower.size)
        val image = tower[0].items[0] as ImageBlock
        // Asset paths become file URIs under the absolute sample path, so the expected strings
        // embed that path.
        assertEquals("file://$sample/verticals/cover/assets/cover.png", image.uri.toString())
        val area = tower[0].items[1] as ClickableAreaBlock
        assertEquals("open-info", area.label)
        assertEquals("sample-2024-01", area.issue)
        assertEquals("popup://info", area.uri.toString())
        assertEquals(ClickableAreaBlock.ClickableAreaTrigger.Tap, area.trigger)
        // The popup is found by its name, info, in the vertical's block map rather than in the
        // tower list.
        val popup = cover.blocks["info"]!!
        assertEquals(PopupInfo.PopupType.STANDARD, popup.popupInfo.type)
        assertEquals("file://$sample/verticals/cover/assets/popup.png", popup.popupInfo.subtitle)
        assertTrue(tower[2].items[0] is HtmlBlock)
        assertEquals("gallery", tower[2].transition.tag)

        // single() fails unless the deck holds exactly one slide, and the two further single()
        // calls apply the same rule to its blocks and items.
        val slide = cover.deck.slides.single()
        assertEquals("gallery", slide.name)
        val slideshow = slide.blocks.single().items.single() as SlideShowBlock
        assertEquals(2, slideshow.blocks.size)
        assertEquals(768, slideshow.blocks[1].width)
        assertTrue(slideshow.blocks[1].items.single() is ImageBlock)
        // getBlocksFor is called on VerticalParser with the vertical id, not on the parsed
        // vertical, and must hold just the slides popup key after the cover parse above.
        assertEquals(listOf("slides"), VerticalParser.getBlocksFor("cover-1").map { it.popupKey })

        // A parcelled vertical (as the reader keeps it) comes back with its blocks and transition.
        val parcel = Parcel.obtain()
        // Exercises Vertical's Parcelable code. setDataPosition(0) rewinds the parcel before the
        // read, which would otherwise start at the end of what was written.
        parcel.writeParcelable(cover, 0)
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<Vertical>(Vertical::class.java.classLoader)!!
        // The copy has already been read out, so recycling the parcel before the asserts does not
        // affect them.
        parcel.recycle()
        assertEquals("gallery", copy.tower.blocks[2].transition.tag)
        assertEquals(0, copy.tower.blocks[2].transition.offset)
        assertEquals("open-info", (copy.tower.blocks[0].items[1] as ClickableAreaBlock).label)
        assertEquals(2, (copy.deck.slides[0].blocks[0].items[0] as SlideShowBlock).blocks.size)
    }

    @Test
    fun malformedIssueXmlThrows() {
        // The brand element is never closed, so the parse must throw a SAXException, raised here
        // by the JDK parser behind ShadowXml.
        val dir = File(context.cacheDir, "broken").apply { mkdirs() }
        File(dir, "issue.xml").writeText("<issue mib-version=\"6.70\"><brand>Broken</issue>")
        try {
            IssueParser.parseIssue(dir.path, context.resources)
            fail("a malformed issue.xml must throw")
        } catch (expected: SAXException) {
        }
        // A folder without issue.xml gives null instead of an exception.
        assertNull(IssueParser.parseIssue(File(context.cacheDir, "missing").path, context.resources))
    }

    @Test
    fun issueWhoseContentsVerticalIsMissingStillParses() {
        // With overwrite set, copyRecursively also works over a copy left from an earlier run.
        val copy = File(context.cacheDir, "nocontents").also { sample.copyRecursively(it, true) }
        File(copy, "verticals/contents/vertical.xml").delete()
        val issue = IssueParser.parseIssue(copy.path, context.resources)!!
        // Without its vertical.xml, the contents entry keeps its link and name but has a null id,
        // and both other verticals still load.
        assertEquals(VerticalListElement("contents", "contents", null), issue.titleElement)
        assertEquals(2, issue.verticals.size)
    }

    @Test
    fun aSharedPlaylistMediaIsTakenFromTheIssuesSharedAssets() {
        val copy = File(context.cacheDir, "playlist").also { sample.copyRecursively(it, true) }
        val feature = File(copy, "verticals/feature/vertical.xml")
        // Inserts a media element before the feature vertical's back-to-cover area. Because
        // shared-asset is set, its path must resolve inside the issue's shared_assets folder
        // rather than the vertical's own assets.
        feature.writeText(feature.readText().replace("<clickable_area id=\"back-to-cover\"",
                "<media src=\"theme.mp3\" add-to-playlist=\"true\" shared-asset=\"true\" /><clickable_area id=\"back-to-cover\""))
        val issue = IssueParser.parseIssue(copy.path, context.resources)!!
        assertEquals("${copy.path}/shared_assets/theme.mp3", issue.playlist.single().uri.path)
    }

    /**
     * Adds each file under source as an entry, except any file whose name equals skip anywhere in
     * the tree, and returns the entry count. The progress check in
     * decompressedArchiveGivesTheFolderTheParserReads expects one progress event per entry.
     */
    private fun zip(source: File, archive: File, skip: String? = null): Int {
        var count = 0
        ZipOutputStream(FileOutputStream(archive)).use { out ->
            source.walkTopDown().filter { it.isFile && it.name != skip }.forEach {
                // invariantSeparatorsPath joins with '/' on every host, so entry names are the
                // same on every platform.
                out.putNextEntry(ZipEntry(it.relativeTo(source).invariantSeparatorsPath))
                it.inputStream().use { input -> input.copyTo(out) }
                out.closeEntry()
                count++
            }
        }
        return count
    }

    /**
     * Registers the recorder, then enqueues the archive and blocks for up to 20 seconds for the
     * done event, returning the last event seen. A false return from enqueue fails the test before
     * any waiting.
     */
    private fun decompress(archive: File, target: File): DecompressEvent {
        EventBus.getDefault().register(recorder)
        assertTrue(Decompressor(context).enqueue(archive.path, target.path))
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS))
        return recorder.events.last()
    }

    @Test
    fun decompressedArchiveGivesTheFolderTheParserReads() {
        val archive = File(context.cacheDir, "sample.mib")
        val entries = zip(sample, archive)
        val target = File(context.filesDir, "issues/sample")

        val done = decompress(archive, target)

        assertTrue(done.result)
        assertEquals("mib", done.mSourceType)
        assertTrue(recorder.events.first().isStarted)
        // Apart from the started and done events, the progress values must count 1 up to the entry
        // count. For example, a zip of 5 entries must give 1, 2, 3, 4, 5, in that order.
        assertEquals((1..entries).toList(), recorder.events.filter { !it.isStarted && !it.isDone }.map { it.mProgress })
        // A successful extraction deletes the archive; the failing case below keeps it.
        assertFalse(archive.exists())
        val issue = IssueParser.parseIssue(target.path, context.resources)!!
        assertEquals(2, issue.verticals.size)
        assertEquals(2, parseVertical(target.path, "feature", issue.issueGuid).tower.blocks[0].items.size)
        // the search text of the cover, extracted once
        val texts = File(target, "verticalsText").listFiles()!!
        assertEquals(1, texts.size)
        assertTrue(texts[0].name.startsWith("coverm@g+p:1m@g+2m@g+"))
        assertEquals("Welcome to the sample issue.", texts[0].readText())
    }

    @Test
    fun anArchiveEnqueuedAfterCancelAllIsRefused() {
        // After cancelAll, this instance must refuse later work, so enqueue returns false for any
        // archive and a null target.
        val decompressor = Decompressor(context)
        decompressor.cancelAll()
        assertFalse(decompressor.enqueue(File(context.cacheDir, "sample.mib").path, null))
    }

    @Test
    fun archiveWithoutIssueXmlFailsAndLeavesNoFolder() {
        val archive = File(context.cacheDir, "noissue.mib")
        // Leaves out every file named issue.xml, so the extracted folder cannot be read as an
        // issue. The decompressor must then report failure, remove the target folder and keep the
        // archive.
        zip(sample, archive, skip = "issue.xml")
        val target = File(context.filesDir, "issues/noissue")

        val done = decompress(archive, target)

        assertFalse(done.result)
        assertFalse(target.exists())
        assertTrue(archive.exists())
    }
}
