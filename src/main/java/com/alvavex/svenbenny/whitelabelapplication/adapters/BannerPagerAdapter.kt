/*
 * Shows a swipeable row of banner images, each opening its own link when tapped. For every
 * position, instantiateItem builds an AspectRatioImageView, attaches a click handler for that
 * banner's link and starts an asynchronous image load. One shared load listener handles every
 * finished image. It scales the bitmap to the screen width and then resizes the enclosing
 * BannerViewPager to the scaled height, using the bannerWidth and bannerHeight values held by the
 * adapter. Taps on "internal" links post an event on the default EventBus, and any other scheme
 * opens an app chooser.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.graphics.Bitmap
import android.graphics.Matrix
import android.content.Intent
import android.net.Uri
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.whitelabelapplication.views.AspectRatioImageView
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import de.greenrobot.event.EventBus

class BannerPagerAdapter(mBanners: List<Banner>?, maxBannerWidth: Int, maxBannerHeight: Int) : PagerAdapter() {
    /**
     * Built once and reused for every page, so it reads bannerWidth and bannerHeight at callback
     * time rather than capturing them when it is created.
     */
    private val imageLoadListener: SimpleImageLoadingListener
    private val banners: List<Banner>?
    internal var bannerWidth: Int = 0
    internal var bannerHeight: Int = 0
    private val imageOptions: DisplayImageOptions

    init {

        // Scales the loaded banner to the screen width and resizes the pager to match
        this.imageLoadListener = object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String?, view: View, bitmap: Bitmap?) {
                val context = view.getContext()
                val resources = context.getResources()
                val density = resources.getDisplayMetrics()
                // Scale factor from banner width to screen width, e.g. a 1080-pixel-wide screen
                // and bannerWidth 540 give 2.0.
                val pictureSize = density.widthPixels.toFloat() / bannerWidth

                val matrix = Matrix()
                matrix.setScale(pictureSize, pictureSize)

                val imageView = view as ImageView
                imageView.imageMatrix = matrix

                val parent = imageView.parent

                // The pager height only changes when the image sits directly in a BannerViewPager;
                // with bannerHeight 200 and a factor of 2.0 it becomes 400.
                if (parent != null && BannerViewPager::class.java.isInstance(parent)) {
                    (parent as BannerViewPager).setHeight((bannerHeight * pictureSize).toInt())
                }
            }
        }
        banners = mBanners

        val imageLoadingOptionsBuilder = DisplayImageOptions.Builder()
        imageLoadingOptionsBuilder.cacheOnDisk(true)
        imageLoadingOptionsBuilder.cacheInMemory(true)
        imageOptions = imageLoadingOptionsBuilder.build()

        bannerHeight = maxBannerHeight
        bannerWidth = maxBannerWidth
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // getCount returns 0 for a null list, so the pager requests no positions and this
        // dereference is not reached in that case.
        val banner = banners!![position]
        val linkUrl = banner.link
        val imageUrl = banner.image

        var link: Uri? = null
        if (linkUrl != null) {
            link = Uri.parse(linkUrl)
        }

        val context = container.context
        val imageView = AspectRatioImageView(context)

        val layoutParams = ViewPager.LayoutParams()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

        imageView.layoutParams = layoutParams

        imageView.setOnClickListener(BannerClickListener(link))

        container.addView(imageView)

        // Loading is asynchronous, so the view is returned before the image arrives; caching on
        // disk and in memory lets recreated pages reload without fetching again.
        ImageLoader.getInstance().displayImage(imageUrl, ImageViewAware(imageView), imageOptions, imageLoadListener, null)

        // The view itself serves as the page key, which isViewFromObject compares by identity and
        // destroyItem removes.
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return banners?.size ?: 0
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getItemPosition(`object`: Any): Int {
        // Marks every existing page as changed, so a notifyDataSetChanged call rebuilds all pages
        // and none are kept.
        return PagerAdapter.POSITION_NONE
    }

    private class BannerClickListener(private val uri: Uri?) : View.OnClickListener {

        override fun onClick(view: View?) {
            // A null link or one without a scheme makes the tap do nothing.
            if (uri != null && uri.scheme != null) {
                if (uri.scheme == "internal") {
                    val internalLinkEvent = InternalLinkEvent()
                    val schemeSpecificPart = uri.schemeSpecificPart
                    val destination = schemeSpecificPart.substring(2)
                    internalLinkEvent.mDestination = destination
                    EventBus.getDefault().post(internalLinkEvent)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // Needed because the view's context may not be an Activity; the chooser lets
                    // the user pick which app handles the link.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view!!.context.startActivity(Intent.createChooser(intent, null))
                }
            }
        }
    }
}
