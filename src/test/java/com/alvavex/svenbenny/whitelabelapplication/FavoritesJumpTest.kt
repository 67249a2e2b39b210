/*
 * Opens downloaded issue 1001 in the reader and bookmarks its second page. It then taps that
 * bookmark in the Favorites grid and checks that the reader moves from index 0 to index 1. @After
 * removes the sticky JumpEvent so later tests do not receive it.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.os.Environment
import android.widget.AbsListView
import com.adi.communication.R
import com.alvavex.svenbenny.mibkit.AppResources
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Test
import org.robolectric.shadows.ShadowStatFs

/** The drawer's Favorites screen over the open reader. */
class FavoritesJumpTest : MainScreenTest() {

    @After
    fun dropTheJump() {
        // Sticky events stay on the default EventBus across tests unless they are removed.
        EventBus.getDefault().removeStickyEvent(JumpEvent::class.java)
    }

    @Test
    fun aTapOnABookmarkOfTheOpenIssueShowsItsPageInTheReader() {
        val host = activity.get()
        val manager = WhiteLabelManager.get()!!
        // The test waits for the product, the download service and favoritesMessenger, all of
        // which the steps below use.
        await { manager.products.findProduct(1001, 0) != null && manager.downloadService != null && host.favoritesMessenger != null }
        val issue = manager.products.findProduct(1001, 0)!!
        // Registered stats give external storage free blocks before the download starts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        manager.startDownload(issue)
        await { issue.state == ProductInfo.STATE_READY }
        ProductActionHelper.openOrLoadIssue(issue)
        val reader = { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.nowreading_title))?.view
                ?.findViewById<IssueViewPager>(AppResources.Ids.pager) }
        // The reader starts on index 0, the first page, so the later move to 1 comes from the
        // bookmark.
        await { reader()?.isAttachedToWindow == true && reader()!!.currentItem == 0 }

        // the reader's bookmark of the second page, picked in the Favorites screen
        host.addBookmark(issue.issueDirectory!!, "feature-1", "Feature story", 1, 2, true)
        host.switchFragment(host.getString(R.string.favorites_title), 0)
        val grid = { host.supportFragmentManager.findFragmentByTag(host.getString(R.string.favorites_title))?.view
                ?.findViewById<AbsListView>(R.id.favoritesGridView) }
        await { grid()?.childCount == 1 }
        // The click is given the child view, its position and its adapter id.
        grid()!!.performItemClick(grid()!!.getChildAt(0), 0, grid()!!.adapter.getItemId(0))
        await { reader()?.isAttachedToWindow == true && reader()!!.currentItem == 1 }
    }
}
