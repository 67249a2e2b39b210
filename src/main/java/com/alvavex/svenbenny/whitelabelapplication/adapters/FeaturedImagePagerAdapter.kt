/*
 * Shows a list of image URLs as ViewPager pages. Each page inflates a FeaturedProductImageView,
 * gets the shared productInfo and clickListener, and starts an async load of its URL through the
 * image loader. The fields are read only when a page is built, so set them before the pager asks
 * for pages. A page destroyed before its image arrives has its pending load cancelled.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.adi.communication.R
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedProductImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

class FeaturedImagePagerAdapter : PagerAdapter() {

    /**
     * Shared by every page: memory and disk caching plus a 250 ms fade-in.
     */
    private val imageOptions = DisplayImageOptions.Builder().apply {
        cacheInMemory(true)
        cacheOnDisk(true)
        displayer(FadeInBitmapDisplayer(250))
    }.build()

    @JvmField var clickListener : View.OnClickListener? = null
    @JvmField var pageUrls : List<String>? = null
    @JvmField var productInfo: ProductInfo?  = null

    /**
     * With no URL list the count is zero, so the pager never calls instantiateItem, which
     * dereferences pageUrls.
     */
    override fun  getCount(): Int {
        if (null != pageUrls) return pageUrls!!.size
        return 0
    }

    override  fun  instantiateItem(container: ViewGroup, position: Int): Any {

        val pageView = LayoutInflater.from(container.context).inflate(R.layout.product_image, container, false) as FeaturedProductImageView

        pageView.productInfo = productInfo
        val image = pageView.findViewById(R.id.image) as ImageView

        image.setOnClickListener(clickListener)
        val url = pageUrls!!.get(position)
        ImageLoader.getInstance().displayImage(url, image, imageOptions)
        container.addView(pageView)

        return pageView
    }

    override fun  destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView((obj as View)!!)

        if (obj is FeaturedProductImageView) {
            val image = obj.findViewById(R.id.image) as ImageView
            if (null != image) {
                ImageLoader.getInstance().cancelDisplayTask(image)
            }
        }
    }

    /**
     * POSITION_NONE makes notifyDataSetChanged rebuild every page, so a replaced pageUrls list is
     * shown.
     */
    override  fun  getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override  fun  isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
