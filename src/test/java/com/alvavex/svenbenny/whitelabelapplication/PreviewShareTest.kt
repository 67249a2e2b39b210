package com.alvavex.svenbenny.whitelabelapplication

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.view.ViewPager
import android.view.View
import com.adi.communication.R
import com.alvavex.svenbenny.whitelabelapplication.issuepreview.ContainerFragment
import com.alvavex.svenbenny.whitelabelapplication.views.ProductPreviewItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import com.nostra13.universalimageloader.core.ImageLoader
import java.io.File

/** The Share button of an issue's preview; real image decoding, so the shared cover is a true image. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewShareTest : MainScreenTest() {

    @Test
    fun theShareButtonSharesTheCoverThroughTheFileProvider() {
        val host = activity.get()
        await { WhiteLabelManager.get()!!.products.findProduct(1002, 0) != null }
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/1002")))
        // Reaches the preview's page pager through the Library container's child fragment manager;
        // each step is null until it exists, so the lookup is polled.
        val pages = { (host.supportFragmentManager.findFragmentByTag("Library") as? ContainerFragment)?.childFragmentManager
                ?.findFragmentByTag("preview")?.view?.findViewById<ViewPager>(R.id.issue_preview_item_pager) }
        // The pager's children are only the pages created so far; the one whose
        // ProductPreviewItemView holds product 1002 is picked.
        val page = { pages()?.let { p -> (0 until p.childCount).map { p.getChildAt(it).findViewById<ProductPreviewItemView>(R.id.issue_preview_item_frame) }
                .firstOrNull { it.product?.id == 1002L } } }
        await { page() != null }
        // the cover, as the preview fetched it from the backend
        await { ImageLoader.getInstance().diskCache.get(page()!!.product!!.coverUrl)?.exists() == true }
        page()!!.findViewById<View>(R.id.sharing_button).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        // The started intent wraps the share intent in EXTRA_INTENT; its EXTRA_STREAM is a
        // FileProvider content URI, with the space in the file name encoded as %20.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://com.adi.communication.provider/external_cache/Spring%20Issue_cover.jpg",
                share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertNotNull(BitmapFactory.decodeFile(File(app.externalCacheDir, "Spring Issue_cover.jpg").path))
    }
}
