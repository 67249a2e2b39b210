/*
 * Exercises FavoritesService only through its Messenger. bind creates the service, wraps its
 * binder and registers the test's client, whose main-looper handler copies every reply into
 * replies. send sets that client as replyTo and idles the main looper once, so replies produced
 * straight away are already listed; awaitReplies polls for slower ones. Two tests swap in an
 * immediate IO scheduler for RxJava so that each request finishes inside send, and unbind resets
 * that global hook.
 */
package com.alvavex.svenbenny.applib.services

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.applib.R2
import com.alvavex.svenbenny.applib.favorites.FavoritesAdapter
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers

/** Bookmarks: FavoritesService spoken to through its Messenger, as the app's screens bind it. */
@RunWith(RobolectricTestRunner::class)
class FavoritesServiceTest {
    private lateinit var controller: ServiceController<FavoritesService>
    private lateinit var service: Messenger
    private val replies = ArrayList<Message>()
    private val client = Messenger(Handler(Looper.getMainLooper(), Handler.Callback {
        // The looper recycles a message after dispatch, so a copy is kept instead of the handler's
        // own message.
        replies.add(Message.obtain(it))
        true
    }))

    @Before
    fun bind() {
        val intent = Intent(RuntimeEnvironment.getApplication(), FavoritesService::class.java)
        controller = Robolectric.buildService(FavoritesService::class.java, intent).create()
        service = Messenger(controller.get().onBind(intent))
        // The tests count replies from zero after this, so registering yields none.
        send(FavoritesService.registerWhat, Bundle())
    }

    @After
    fun unbind() {
        controller.destroy()
        // The IO scheduler hook is global, so it is reset to keep it from reaching other tests.
        RxJavaHooks.reset()
    }

    private fun send(what: Int, data: Bundle) {
        val msg = Message.obtain(null, what)
        msg.replyTo = client
        msg.data = data
        service.send(msg)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun favorite(issue: String, vertical: String?, name: String = "", number: Int = 0): Bundle {
        val data = Bundle()
        data.putInt(FavoritesService.favoriteTypeKey, 2)
        data.putString(FavoritesService.issueIdKey, issue)
        // A null vertical is allowed; the removal test uses it to drop every bookmark of an issue.
        data.putString(FavoritesService.verticalIdKey, vertical)
        data.putString(FavoritesService.favoriteNameKey, name)
        data.putInt(FavoritesService.verticalNumberKey, number)
        data.putBoolean(FavoritesService.isLocalKey, true)
        return data
    }

    /** Runs the main looper, where the replies arrive, until [count] have come. */
    private fun awaitReplies(count: Int): Message {
        val deadline = System.currentTimeMillis() + 10_000
        while (replies.size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The count must match exactly, so an extra reply fails the test too; the returned message
        // is the count-th one, at index count − 1.
        assertEquals(count, replies.size)
        return replies[count - 1]
    }

    /** The rows as the bookmark screens load them. */
    private fun rows(): Cursor = com.a.a.a.a.b(RuntimeEnvironment.getApplication(), controller.get().database,
            FavoritesDatabaseHelper.allBookmarksQuery, null).loadInBackground()!!

    private fun issues(): List<String> {
        val cursor = rows()
        val ids = ArrayList<String>()
        // Collects the issue id of each row in cursor order, and the cursor is closed before
        // returning.
        while (cursor.moveToNext()) ids.add(cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.issueIdColumn)))
        cursor.close()
        return ids
    }

    @Test
    fun addedBookmarkIsListedByTheAdapterAndRemovedAgain() {
        send(FavoritesService.addWhat, favorite("/issues/42", "feature", "Feature story", 2))
        val added = awaitReplies(1)
        assertEquals(FavoritesService.addWhat, added.what)
        // The reply carries the vertical id it was sent with.
        assertEquals("feature", added.data.getString(FavoritesService.verticalIdKey))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The image loader is set up on the activity before the adapter makes a row.
        RenderUtils.initImageLoader(activity)
        val adapter = FavoritesAdapter(activity, R2.layout.favorites_item, null,
                arrayOf(FavoritesDatabaseHelper.nameColumn), intArrayOf(R2.id.vertical_name), FavoritesDatabaseHelper.flags)
        adapter.swapCursor(rows())
        assertEquals(1, adapter.count)
        val row = adapter.getView(0, null, ListView(activity))
        assertEquals("Feature story", row.findViewById<TextView>(R2.id.vertical_name).text.toString())

        send(FavoritesService.removeWhat, favorite("/issues/42", "feature"))
        assertEquals(FavoritesService.removeWhat, awaitReplies(2).what)
        assertEquals(0, rows().count)
    }

    @Test
    fun aVerticalIsStoredOnceAndTheQueryAnswersWhetherItIsABookmark() {
        // The immediate scheduler makes each add complete inside send, so replies.size can be read
        // without waiting.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        send(FavoritesService.addWhat, favorite("/issues/42", "cover"))
        send(FavoritesService.addWhat, favorite("/issues/42", "cover"))
        // The second, identical add gets no reply and stores no second row.
        assertEquals(1, replies.size)
        assertEquals(listOf("/issues/42"), issues())

        send(FavoritesService.addReplyWhat, favorite("/issues/42", "cover"))
        // The answer carries the issue id when that vertical is stored, for example "/issues/42"
        // for cover, and an empty Bundle when it is not, as feature shows next.
        assertEquals("/issues/42", awaitReplies(2).data.getString(FavoritesService.issueIdKey))
        send(FavoritesService.addReplyWhat, favorite("/issues/42", "feature"))
        assertTrue(awaitReplies(3).data.isEmpty)
    }

    @Test
    fun removingWithoutAVerticalDropsTheWholeIssueAndANoOpRemovalSendsNothing() {
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        send(FavoritesService.addWhat, favorite("/issues/42", "cover"))
        send(FavoritesService.addWhat, favorite("/issues/42", "feature"))
        send(FavoritesService.addWhat, favorite("/issues/7", "cover"))
        // Three distinct verticals, one reply each.
        assertEquals(3, replies.size)

        send(FavoritesService.removeWhat, favorite("/issues/42", null))
        assertEquals(FavoritesService.removeWhat, awaitReplies(4).what)
        // With a null vertical the reply's vertical stays null, and both /issues/42 rows go,
        // leaving only /issues/7.
        assertNull(replies[3].data.getString(FavoritesService.verticalIdKey))
        assertEquals(listOf("/issues/7"), issues())

        send(FavoritesService.removeWhat, favorite("/issues/99", "cover"))
        // Removing a bookmark that was never stored sends no reply, so the count stays at 4.
        assertEquals(4, replies.size)
    }
}
