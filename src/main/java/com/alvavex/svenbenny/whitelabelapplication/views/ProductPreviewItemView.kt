/*
 * Shows one product as a preview card: a swipeable pager of its images plus purchase, download,
 * read, favorite, subscribe and share buttons. Assigning the product looks up the child views
 * through ViewCache and attaches ProductActionHelper listeners built for that product. It then
 * fills a fresh PreviewPagerAdapter with the image URLs and hooks up the page container and
 * indicator. Download progress callbacks pulse the pager's alpha while the total size is unknown
 * and stop the pulse once it is known. onProductChanged also stops the pulse. The hosting context
 * must be a FragmentActivity and an AlvaVexActivity that is also an ArchiveHost, because the
 * setter casts to both.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.adi.communication.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.interfaces.ArchiveHost
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ProductActionHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

/**
 * The product setter dereferences most looked-up children with !!, so the inflated layout must
 * contain those ids or assignment throws NullPointerException.
 */
class ProductPreviewItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ProductItemView2(context, attrs, defStyle) {
    /**
     * Each page is a new PreviewImageView loaded from uris[position]. The page key returned to the
     * pager is that view itself, which is why isViewFromObject compares by identity.
     */
    private inner class PreviewPagerAdapter : PagerAdapter() {
        /**
         * Replaced as a whole by the product setter, which then calls notifyDataSetChanged; while
         * it is null the adapter reports zero pages.
         */
        var uris: MutableList<String>? = null

        private val imageOptions: DisplayImageOptions

        /**
         * Loaded bitmaps are cached in memory and on disk and fade in over 250 ms.
         */
        init {
            val builder = DisplayImageOptions.Builder()
            builder.cacheInMemory(true)
            builder.cacheOnDisk(true)
            builder.displayer(FadeInBitmapDisplayer(250))
            imageOptions = builder.build()
        }

        public override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val context = container.context
            val imageView = PreviewImageView(context)
            val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            // Only left and right margins are set, both from the same dimension, so the image sits
            // centered with equal side gaps.
            layoutParams.setMargins(
                    this@ProductPreviewItemView.getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_margin),
                    0,
                    this@ProductPreviewItemView.getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_margin),
                    0)

            imageView.setLayoutParams(layoutParams)
            imageView.setPadding(this@ProductPreviewItemView.getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_side_padding),
                    0,
                    this@ProductPreviewItemView.getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_side_padding),
                    0)
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            // The pager requests only positions 0..getCount()-1, and getCount is 0 while uris is
            // null, so the list is set and the index is in range here.
            ImageLoader.getInstance().displayImage(uris!!.get(position), imageView, imageOptions)
            container.addView(imageView)
            return imageView
        }

        public override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the view that instantiateItem added, which is the object the pager hands
            // back.
            container.removeView(`object` as View)
        }

        public override fun getCount(): Int {
            if (uris == null)
                return 0
            return uris!!.size
        }

        public override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * On detach it cancels any pending load and drops the drawable, so a destroyed page gets
         * no late bitmap and holds no image.
         */
        private inner class PreviewImageView(context: Context) : ImageView(context) {
            protected override fun onDetachedFromWindow() {
                ImageLoader.getInstance().cancelDisplayTask(this)
                this.setImageDrawable(null)
                super.onDetachedFromWindow()
            }
        }
    }

    /**
     * Cancelling and then clearing the animation leaves getAnimation() null, which lets
     * startPagerAnimation begin a fresh pulse later.
     */
    private fun stopPagerAnimation(view: ProductPreviewItemView) {
        val vpMain = ViewCache.findView<ViewPager>(view, R.id.issue_preview_image_pager)
        if (vpMain != null) {
            val oldAnimation = vpMain.getAnimation()
            if (oldAnimation != null) {
                oldAnimation.cancel()
            }
            vpMain.setAnimation(null)
        }
    }

    private fun startPagerAnimation(view: ProductPreviewItemView) {
        val vpMain = ViewCache.findView<ViewPager>(view, R.id.issue_preview_image_pager)
        if (vpMain != null) {
            // Starts only when no animation is attached, so repeated progress callbacks don't
            // restart the pulse from full opacity.
            if (vpMain.getAnimation() == null) {
                // Alpha runs 1.0 to 0.33 over one second and back, endlessly, until
                // stopPagerAnimation cancels it.
                val fadeOut = AlphaAnimation(1.0f, 0.33f)
                fadeOut.duration = 1000
                fadeOut.repeatCount = Animation.INFINITE
                fadeOut.repeatMode = Animation.REVERSE
                vpMain.startAnimation(fadeOut)
            }
        }
    }

    /**
     * Every assignment rewires all listeners for the new product, so none keep pointing at a
     * previous product.
     */
    override var product: ProductInfo?
        get() = super.product
        set(product) {
        super.product = product
        val mPurchaseButton = ViewCache.findView<Button>(this, R.id.purchase_button)
        val mDownloadButton = ViewCache.findView<Button>(this, R.id.download_button)
        val mDownloadCancelButton = ViewCache.findView<Button>(this, R.id.download_cancel_button)
        val mReadbutton = ViewCache.findView<Button>(this, R.id.read_button)
        val mBadgeFrame = ViewCache.findView<View>(this, R.id.badge_frame)
        val mFavButton = ViewCache.findView<FavoriteStarView>(this, R.id.favorite_button)
        val mSubscribeButton = ViewCache.findView<Button>(this, R.id.subscribe_button)
        val mShareButton = ViewCache.findView<Button>(this, R.id.sharing_button)
        val mTapToReadView = ViewCache.findView<View>(this, R.id.tap_to_read)
        val txt_extractpage = ViewCache.findView<View>(this, R.id.extract_txt)
        val txt_extractpageprogress = ViewCache.findView<View>(this, R.id.extract_progress_txt)
        // Download, cancel and buy share mBadgeFrame and pass null as the third argument.
        mDownloadButton!!.setOnClickListener(ProductActionHelper.DownloadClickListener(product, mBadgeFrame, null))

        mDownloadCancelButton!!.setOnClickListener(ProductActionHelper.CancelClickListener(product, mBadgeFrame, null))

        mPurchaseButton!!.setOnClickListener(ProductActionHelper.BuyClickListener(product, mBadgeFrame, null))

        // open preview dialog listener
        if (product!!.contentType != null && product.contentType!!.equals("zip", ignoreCase = false)) {
            // Only an exact, case-sensitive "zip" content type opens the preview. A null or any
            // other type opens the issue through the activity's fragment manager.
            mReadbutton!!.setOnClickListener(ProductActionHelper.PreviewClickListener(product, mBadgeFrame, null))

        } else {
            val fragmentManager = (getContext() as FragmentActivity).supportFragmentManager
            mReadbutton!!.setOnClickListener(ProductActionHelper.OpenIssueClickListener(product, mBadgeFrame, fragmentManager))
        }


        // The listener is removed before setChecked so that restoring the stored favorite state
        // does not fire DownloadToggleListener. It is attached again right after. isFavorite must
        // be non-null, or !! throws.
        mFavButton!!.setOnCheckedChangeListener(null)
        mFavButton.setChecked(product.isFavorite!!)
        // The context must be a AlvaVexActivity that is also an ArchiveHost.
        mFavButton.setOnCheckedChangeListener(ProductActionHelper.DownloadToggleListener(
                product, mBadgeFrame, (getContext() as AlvaVexActivity) as ArchiveHost))

        mTapToReadView!!.setOnClickListener(ProductActionHelper.OpenIssueClickListener(product, mBadgeFrame, null))

        // A new adapter is made on each assignment, so the previous product's pages are thrown
        // away with the old adapter.
        val previewPagerAdapter = PreviewPagerAdapter()
        val vpMain = ViewCache.findView<ViewPager>(this, R.id.issue_preview_image_pager)!!
        vpMain.setAdapter(previewPagerAdapter)

        val viewPagerContainer = findViewById<View>(R.id.pager_container)

        // The container is linked to the pager only when it is an IssuePreviewPageContainer; any
        // other view type is left alone.
        if (viewPagerContainer is IssuePreviewPageContainer) {
            viewPagerContainer.setViewPager(vpMain)
        }

        // Keeps two pages on each side of the current one alive, so nearby images stay loaded
        // while swiping.
        vpMain.offscreenPageLimit = 2
        vpMain.pageMargin = getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_negative_page_margin)
        val images = ArrayList<String>()
        // The cover, when non-empty, goes first. For example, a cover plus three imageUrls gives
        // four pages with the cover at position 0.
        if (!TextUtils.isEmpty(mProduct!!.coverUrl)) {
            images.add(mProduct!!.coverUrl!!)
        }
        if (mProduct!!.imageUrls != null) {
            images.addAll(mProduct!!.imageUrls!!)
        }
        // The adapter gets its own copy of the assembled list.
        previewPagerAdapter.uris = ArrayList(images)
        previewPagerAdapter.notifyDataSetChanged()

        val pagerIndicator = findViewById<View>(R.id.pager_indicator) as IssuePreviewPageIndicator?
        if (pagerIndicator != null) {
            // One page or none hides the indicator with INVISIBLE, so it keeps its layout space.
            if (previewPagerAdapter.count > 1) {
                pagerIndicator.setViewPager(vpMain)
                pagerIndicator.setVisibility(View.VISIBLE)
            } else {
                pagerIndicator.setVisibility(View.INVISIBLE)
            }


        }

        // A flag accessed on ProductItemView2 itself, not on this instance, so it holds the same
        // value for every item view.
        if (ProductItemView2.hasAvailableSubscription) {
            mSubscribeButton!!.setVisibility(View.VISIBLE)
            mSubscribeButton.setOnClickListener(ProductActionHelper.SubscribeClickListener(product, mBadgeFrame, null))
        } else {
            mSubscribeButton!!.setVisibility(View.GONE)
        }

        mShareButton!!.setOnClickListener(ProductActionHelper.ShareClickListener(product, mBadgeFrame, null))
    }

    /**
     * The stop is posted so it runs on the view's thread after the base class has handled the
     * change.
     */
    override fun onProductChanged() {
        super.onProductChanged()
        this.post(object : Runnable {
            public override fun run() {
                stopPagerAnimation(this@ProductPreviewItemView)
            }
        })
    }

    /**
     * totalBytes of 0 or less pulses the pager. For example, a total of 0 starts the pulse and a
     * total of 1048576 stops it. The switch is posted to the view's thread.
     */
    public override fun onProgressChanged(bytesDownloaded: Long, totalBytes: Long, complete: Boolean) {
        super.onProgressChanged(bytesDownloaded, totalBytes, complete)

        this.post(object : Runnable {
            public override fun run() {
                if (totalBytes <= 0L) {
                    startPagerAnimation(this@ProductPreviewItemView)
                } else {
                    stopPagerAnimation(this@ProductPreviewItemView)
                }
            }
        })
    }

    protected override fun onFinishInflate() {
        super.onFinishInflate()
        // Returns early in the layout editor, so the service lookup below runs only in the running
        // app.
        if (isInEditMode) {
            return
        }
        // Share button
        val mShareButton = findViewById(R.id.sharing_button) as Button
        // The instance must already exist, or !! throws; a null appConfig just hides sharing.
        val appConfig = FulfillmentService.instance!!.appConfig
        if (null != appConfig && appConfig.isSharingEnabled()) {
            mShareButton.setVisibility(View.VISIBLE)
        } else {
            mShareButton.setVisibility(View.GONE)
        }
        val productDescription = findViewById<View>(R.id.product_description) as TextView?
        if (productDescription != null) {
            // Lets a long description scroll inside its TextView.
            productDescription.setMovementMethod(ScrollingMovementMethod())
        }
    }
}
