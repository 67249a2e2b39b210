/*
 * Keeps a product item view in step with one ProductInfo, showing or hiding its buttons, progress
 * bar, percent text and extracting indicator as the product reports changes. Setting product moves
 * this view's listener from the old product to the new one. The product then calls
 * onProductChanged for state, onProgressChanged for byte counts and onSizeChanged for a scaled
 * secondary progress, and each of these hands its view work to the main thread. Child views are
 * looked up in onFinishInflate and stay null until then. A shared Handler and Runnable pair drives
 * the animated extracting dots and is torn down on ready, failed, entitled and detach.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.adi.communication.R
import com.alvavex.svenbenny.applib.BaseIssueActivity
import com.alvavex.svenbenny.applib.scheduling.ProgressAnimator
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.interfaces.ArchiveHost
import com.alvavex.svenbenny.mibkit.utils.MibUtils
import com.alvavex.svenbenny.mibkit.utils.ValueStore
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ProductActionHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.nostra13.universalimageloader.core.ImageLoader
import com.alvavex.svenbenny.whitelabelapplication.views.ViewCache as ViewFinder
import de.greenrobot.event.EventBus

/**
 * Implements ProductInfo.ProductListener so the bound product can push state, progress and size
 * updates. The defaulted constructor, exposed to Java through JvmOverloads, allows inflation from
 * XML with or without a style.
 */
abstract class ProductItemView2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle), ProductInfo.ProductListener {
    /**
     * When true, onInterceptTouchEvent claims every touch, so children such as the buttons never
     * receive them.
     */
    var archiveMode: Boolean = false

    /**
     * Runs the block at once when already on the main thread, so main-thread updates apply
     * synchronously. From any other thread it posts to this view's queue, which runs later on the
     * UI thread.
     */
    protected fun runOnMainThread(r: Runnable) {
        val mainLooper = Looper.getMainLooper()

        if (mainLooper.getThread() === Thread.currentThread()) {
            r.run()
        } else {
            post(r)
        }
    }

    /**
     * Backing field for product. Subclasses can read it directly, but writes should go through
     * product so the listener registration moves with it.
     */
    protected var mProduct: ProductInfo? = null

    /**
     * Unregisters from the old product before registering with the new, so this view listens to at
     * most one product through the setter; null just detaches. Assigning the same product removes
     * and then re-adds the listener. The setter shown here does not call onProductChanged, so the
     * views change only on the product's next callback.
     */
    open var product: ProductInfo?
        get() = mProduct
        set(value) {
            if (mProduct != null) {
                mProduct!!.removeListener(this)
            }

            mProduct = value

            if (mProduct != null) {
                mProduct!!.addListener(this)
            }
        }

    /**
     * Picks one visibility layout per product state and applies it on the main thread. A state
     * matching none of the listed constants leaves those views as they were. The favorite star is
     * refreshed afterwards whatever the state. Returns early when no product is bound.
     */
    override fun onProductChanged() {
        if (null == mProduct) {
            return
        }

        // The state is read once on the calling thread, but the branch blocks may run later and
        // re-read mProduct when they do.
        val state = mProduct!!.state

        if (state == ProductInfo.STATE_DOWNLOADING) {
            runOnMainThread({
                setVisibilityIfPresent(mPurchaseButton, View.GONE)
                setVisibilityIfPresent(mDownloadButton, View.GONE)
                setVisibilityIfPresent(mReadNowButton, View.GONE)
                setVisibilityIfPresent(mCancelDownloadButton, View.VISIBLE)
                setVisibilityIfPresent(mDownloadProgressBar, View.VISIBLE)
                setVisibilityIfPresent(mDownloadTextView, View.VISIBLE)
                setVisibilityIfPresent(mExtractingTxt, View.GONE)
                setVisibilityIfPresent(mExtractingProgress, View.GONE)

                if (mDownloadTextView != null) {
                    val progress = mProduct!!.progress

                    var percent = 0

                    // Percent is first over second of the product's progress pair, and the guard
                    // makes a zero or negative second show 0 %. For example 3 of 12 gives 3f / 12
                    // * 100 = 25, and toInt truncates any fraction, so 24.9 shows as 24.
                    if ((progress.second as Number).toLong() > 0) {
                        val fraction = (progress.first as Number).toFloat() / (progress.second as Number).toLong() * 100
                        percent = fraction.toInt()
                    }
                    mDownloadTextView!!.text = percent.toString() + " %"
                }

                setVisibilityIfPresent(mTapToRead, View.GONE)
            })
        } else if (state == ProductInfo.STATE_PAUSED) {
            // Paused matches downloading except that the tap-to-read view is shown.
            runOnMainThread({
                setVisibilityIfPresent(mDownloadTextView, View.VISIBLE)
                if (mDownloadTextView != null) {
                    val progress = mProduct!!.progress

                    var percent = 0
                    if ((progress.second as Number).toLong() > 0) {
                        val fraction = (progress.first as Number).toFloat() / (progress.second as Number).toLong() * 100
                        percent = fraction.toInt()
                    }
                    mDownloadTextView!!.text = percent.toString() + " %"
                }
                setVisibilityIfPresent(mPurchaseButton, View.GONE)
                setVisibilityIfPresent(mDownloadButton, View.GONE)
                setVisibilityIfPresent(mReadNowButton, View.GONE)
                setVisibilityIfPresent(mCancelDownloadButton, View.VISIBLE)
                setVisibilityIfPresent(mDownloadProgressBar, View.VISIBLE)
                setVisibilityIfPresent(mTapToRead, View.VISIBLE)
                setVisibilityIfPresent(mExtractingTxt, View.GONE)
                setVisibilityIfPresent(mExtractingProgress, View.GONE)
            })
        } else if (state == ProductInfo.STATE_READY) {
            // Ready shows only the read button, stops the thumbnail pulse and ends the dots loop.
            runOnMainThread({
                setVisibilityIfPresent(mDownloadTextView, View.GONE)
                setVisibilityIfPresent(mPurchaseButton, View.GONE)
                setVisibilityIfPresent(mDownloadButton, View.GONE)
                setVisibilityIfPresent(mCancelDownloadButton, View.GONE)
                setVisibilityIfPresent(mDownloadProgressBar, View.GONE)
                setVisibilityIfPresent(mReadNowButton, View.VISIBLE)
                setVisibilityIfPresent(mTapToRead, View.GONE)
                setVisibilityIfPresent(mExtractingTxt, View.GONE)
                setVisibilityIfPresent(mExtractingProgress, View.GONE)
                stopThumbnailPulse(this)

                // When both device checks pass and the stored version is 1, one
                // ShowArchiveEvent(1) is posted and the version is reset to 0. The event therefore
                // fires once until something sets the version to 1 again.
                if (MibUtils.isKindleDevice() && MibUtils.isLollipopOrLater()) {
                    val instance = ValueStore.getInstance()

                    if (instance.getVersion() == 1) {
                        EventBus.getDefault().post(ShowArchiveEvent(1))

                        val store = ValueStore.getInstance()
                        store.setVersion(0)
                    }
                }

                // removeCallbacks drops the tick that is already posted, so the loop stops now
                // instead of on its next run.
                if (null != threadHandler) {
                    threadHandler!!.removeCallbacks(runnable)
                }

                threadHandler = null
                runnable = null
            })
        } else if (state == ProductInfo.STATE_FAILED || state == ProductInfo.STATE_ENTITLED) {
            // Failed and entitled share one layout: everything is hidden except the download
            // button. It is relabelled and shown for products whose type is not 1. For type 1 it
            // is INVISIBLE, which keeps its space in the layout, unlike GONE.
            runOnMainThread({
                setVisibilityIfPresent(mDownloadTextView, View.GONE)
                setVisibilityIfPresent(mPurchaseButton, View.GONE)
                setVisibilityIfPresent(mDownloadButton, View.GONE)
                setVisibilityIfPresent(mCancelDownloadButton, View.GONE)
                setVisibilityIfPresent(mDownloadProgressBar, View.GONE)
                setVisibilityIfPresent(mReadNowButton, View.GONE)
                setVisibilityIfPresent(mExtractingTxt, View.GONE)
                setVisibilityIfPresent(mExtractingProgress, View.GONE)

                if (mProduct!!.type != 1) {
                    mDownloadButton!!.setText(R.string.store_download_issue_button)
                    setVisibilityIfPresent(mDownloadButton, View.VISIBLE)
                } else {
                    setVisibilityIfPresent(mDownloadButton, View.INVISIBLE)
                }
                setVisibilityIfPresent(mTapToRead, View.GONE)
                stopThumbnailPulse(this)

                if (null != threadHandler) {
                    threadHandler!!.removeCallbacks(runnable)
                }

                threadHandler = null
                runnable = null
            })
        } else if (state == ProductInfo.STATE_NONE) {
            // None is the purchasable state. The progress bar is emptied, and the purchase button
            // carries the price when there is one.
            runOnMainThread({
                setVisibilityIfPresent(mPurchaseButton, View.GONE)
                setVisibilityIfPresent(mDownloadTextView, View.GONE)
                setVisibilityIfPresent(mDownloadButton, View.GONE)
                setVisibilityIfPresent(mReadNowButton, View.GONE)
                setVisibilityIfPresent(mCancelDownloadButton, View.GONE)
                setVisibilityIfPresent(mDownloadProgressBar, View.GONE)
                setVisibilityIfPresent(mExtractingTxt, View.GONE)
                setVisibilityIfPresent(mExtractingProgress, View.GONE)

                if (mDownloadProgressBar != null) {
                    mDownloadProgressBar!!.setProgress(0)
                    mDownloadProgressBar!!.setSecondaryProgress(0)
                }

                // The purchase button is hidden a few lines above and shown again here, so it ends
                // up visible whether or not a price exists.
                setVisibilityIfPresent(mPurchaseButton, View.VISIBLE)

                val price = mProduct!!.price

                // A null price leaves the button visible but empty and disabled, with the grey and
                // dimmed styling that onFinishInflate also applies.
                if(null != price) {
                    mPurchaseButton!!.text = price
                    // The material flag picks a rounded drawable. Below Jelly Bean the older
                    // setBackgroundDrawable is used, because the background property setter needs
                    // API 16.
                    if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mPurchaseButton!!.background = ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round)
                        } else {
                            mPurchaseButton!!.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round))
                        }
                    } else {
                        mPurchaseButton!!.setBackgroundColor(resources.getColor(R.color.brand_color))
                    }
                    mPurchaseButton!!.setTextColor(resources.getColor(R.color.brand_text_color))
                    mPurchaseButton!!.setEnabled(true)
                } else {
                    mPurchaseButton!!.setText(null)
                    mPurchaseButton!!.setEnabled(false)

                    if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mPurchaseButton!!.background = ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round)
                        } else {
                            mPurchaseButton!!.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round))
                        }
                    } else {
                        mPurchaseButton!!.setBackgroundColor(resources.getColor(R.color.solid_grey_40))
                    }
                    mPurchaseButton!!.setTextColor(resources.getColor(R.color.brand_text_color_dimmed))
                }
                setVisibilityIfPresent(mTapToRead, View.GONE)
            })
        } else if (state == ProductInfo.STATE_DOWNLOADED) {
            // Downloaded shows the extracting text and dots with an emptied progress bar.
            runOnMainThread({
                setVisibilityIfPresent(mDownloadTextView, View.GONE)
                setVisibilityIfPresent(mDownloadButton, View.GONE)
                setVisibilityIfPresent(mReadNowButton, View.GONE)
                setVisibilityIfPresent(mCancelDownloadButton, View.GONE)
                setVisibilityIfPresent(mPurchaseButton, View.GONE)
                setVisibilityIfPresent(mDownloadProgressBar, View.VISIBLE)
                setVisibilityIfPresent(mTapToRead, View.GONE)
                setVisibilityIfPresent(mExtractingTxt, View.VISIBLE)
                setVisibilityIfPresent(mExtractingProgress, View.VISIBLE)
                startExtractingDots()

                if (mDownloadProgressBar != null) {
                    mDownloadProgressBar!!.setProgress(0)
                    mDownloadProgressBar!!.setSecondaryProgress(0)
                    // The pulse starts only when the progress bar exists, since the call sits
                    // inside that check.
                    startThumbnailPulse(this)
                }
            })
        }

        // Runs for every state, including ones that matched no branch above.
        if (mFavoriteButton != null) {
            runOnMainThread({
                // The listener is cleared before setChecked so that restoring the stored favorite
                // flag does not fire the toggle listener as if the user had tapped it.
                mFavoriteButton!!.setOnCheckedChangeListener(null)
                mFavoriteButton!!.setChecked(mProduct!!.isFavorite!!)

                val issueView = ViewFinder.findView<View>(this, R.id.badge_frame)
                // The context must be a BaseIssueActivity that also implements ArchiveHost;
                // otherwise these casts throw ClassCastException.
                val activity = context as BaseIssueActivity as ArchiveHost

                mFavoriteButton!!.setOnCheckedChangeListener(ProductActionHelper.DownloadToggleListener(mProduct!!, issueView, activity))

                // Only type 0 products show the star.
                if (mProduct!!.type == 0) {
                    mFavoriteButton!!.setVisibility(View.VISIBLE)
                } else {
                    mFavoriteButton!!.setVisibility(View.GONE)
                }
            })
        }
    }

    /**
     * Turns byte counts into bar and percent updates. An unknown total (zero or less) starts the
     * thumbnail pulse instead of showing a number. Returns early when there is no progress bar.
     */
    override fun onProgressChanged(bytesDone: Long, totalBytes: Long, animate: Boolean) {
        if (null == mDownloadProgressBar) {
            return
        }

        runOnMainThread({
            mDownloadProgressBar!!.setIndeterminate(false)
            if (totalBytes <= 0) {
                startThumbnailPulse(this)
            } else {
                stopThumbnailPulse(this)

                // Example: 15 of 16 bytes gives 15 / 16f * 100 = 93.75, shown as 93 %. With
                // animate true that passes the 90 threshold, so the cancel button and percent text
                // give way to the extracting indicator.
                val percent = (bytesDone / totalBytes.toFloat() * 100).toInt()

                mDownloadTextView!!.text = percent.toString() + " %"
                if (animate && percent >= 90) {
                    mCancelDownloadButton!!.setVisibility(View.GONE)
                    mDownloadTextView!!.setVisibility(View.GONE)
                    mExtractingTxt!!.setVisibility(View.VISIBLE)
                    mExtractingProgress!!.setVisibility(View.VISIBLE)
                    startExtractingDots()
                }

                // The bar shows the bytes still remaining
                mDownloadProgressBar!!.setMax(totalBytes.toInt())

                // Zero bytes done puts the bar at its max, meaning all bytes remain, before the
                // branch below sets the progress again.
                if (bytesDone <= 0) {
                    mDownloadProgressBar!!.setProgress(totalBytes.toInt())
                }

                // While mAnimateDownloadProgress is false, the update jumps straight to the
                // remaining bytes and then sets the flag. Later updates animate toward that value
                // instead. Example: max 1000 with 250 done gives 750.
                if (!mAnimateDownloadProgress) {
                    mDownloadProgressBar!!.setProgress(mDownloadProgressBar!!.max - bytesDone.toInt())
                    mAnimateDownloadProgress = true
                } else {
                    ProductItemView2.animateProgressBar(this, mDownloadProgressBar!!.max - bytesDone.toInt())
                }
            }
        })
    }

    /**
     * Used by startExtractingDots, the ready, failed and entitled branches and
     * onDetachedFromWindow. Both fields non-null means the dots loop is running.
     */
    var threadHandler: Handler? = null
    var runnable: Runnable? = null

    /**
     * Starts only while no loop is running; the ready, failed and entitled states null both
     * fields so a later call can start a new loop.
     */
    fun startExtractingDots() {
        if (threadHandler == null && runnable == null) {
            // Handler() binds to the calling thread's Looper, so the call must come from a thread
            // that has one. The calls in this class come from main-thread blocks or lifecycle
            // callbacks.
            threadHandler = Handler()
            // Cycles the extracting indicator through dot_1..dot_4 and blank every 500 ms
            runnable = object : Runnable {
                override fun run() {
                    if (threadHandler != null) {
                        // The next tick is posted before the text changes, so the loop keeps going
                        // until its callbacks are removed or the handler is nulled.
                        threadHandler!!.postDelayed(this, 500)
                    }

                    if (mExtractingProgress != null) {
                        // Text that matches none of the five steps is left unchanged, so the cycle
                        // advances only from blank or from one of the dot strings.
                        if (mExtractingProgress!!.text == "") {
                            mExtractingProgress!!.setText(R.string.dot_1)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_1)) {
                            mExtractingProgress!!.setText(R.string.dot_2)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_2)) {
                            mExtractingProgress!!.setText(R.string.dot_3)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_3)) {
                            mExtractingProgress!!.setText(R.string.dot_4)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_4)) {
                            mExtractingProgress!!.setText("")
                        }

                        mExtractingProgress!!.invalidate()
                    } else {
                        // Without the text view, the loop stops itself.
                        if (threadHandler != null) {
                            threadHandler!!.removeCallbacks(runnable)
                        }
                    }
                }
            }

            // The first tick runs synchronously: it updates the text at once and schedules the
            // next tick.
            runnable!!.run()
        }
    }

    /**
     * Child views are null until onFinishInflate and stay null when the layout lacks the id.
     * setVisibilityIfPresent tolerates null, but call sites using !! throw when the view is
     * missing.
     */
    protected var mPurchaseButton: Button? = null
    protected var mDownloadButton: Button? = null
    protected var mReadNowButton: Button? = null
    protected var mCancelDownloadButton: Button? = null
    protected var mNewBadgeView: View? = null
    /**
     * Its checked-change listener is replaced on every onProductChanged.
     */
    protected var mFavoriteButton: FavoriteStarView? = null
    protected var mDownloadTextView: TextView? = null
    protected var mIssueTitle: TextView? = null
    protected var mExtractingTxt: TextView? = null
    protected var mExtractingProgress: TextView? = null

    protected var mDownloadProgressBar: ProgressBar? = null
    protected var mThumbNailView: ImageView? = null
    protected var mTapToRead: View? = null

    /**
     * This is the listener's two-int callback, not View's layout onSizeChanged, and final keeps
     * subclasses from replacing it. Progress 0 rescales the bar to size and animates it full.
     * Progress equal to size fades the bar out over 500 ms. Any other value rescales only if size
     * changed, then sets the secondary progress. Zero for both takes the first branch.
     */
    final override fun onSizeChanged(progress: Int, size: Int) {
        if (progress == 0) {
            runOnMainThread({
                setProgressScaled(mDownloadProgressBar!!, size)

                // Animates the primary progress up to the new max, starting from the value that
                // setProgressScaled preserved.
                animateProgressBar(this, mDownloadProgressBar!!.max)
            })
        } else if (progress == size) {
            runOnMainThread({
                // The alpha fade runs from 1 to 0, and DownloadFadeListener hides the bar when it
                // ends.
                val fadeProgress = ObjectAnimator.ofFloat(mDownloadProgressBar!!,
                        "alpha", 1f, 0f).setDuration(500)
                fadeProgress.addListener(DownloadFadeListener())
                fadeProgress.start()
            })
        } else {
            runOnMainThread({
                if (mDownloadProgressBar!!.max != size) {
                    setProgressScaled(mDownloadProgressBar!!, size)
                    animateProgressBar(this, mDownloadProgressBar!!.max)
                }
                mDownloadProgressBar!!.setSecondaryProgress(progress)
            })
        }
    }

    /**
     * Only the end callback does anything.
     */
    private inner class DownloadFadeListener : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {
            // Alpha goes back to 1 after hiding, so the bar is opaque the next time a state makes
            // it visible.
            mDownloadProgressBar!!.setVisibility(View.GONE)
            mDownloadProgressBar!!.setAlpha(1.0f)
            if (mThumbNailView != null) {
                mThumbNailView!!.setColorFilter(0)
            }
        }

        override fun onAnimationCancel(animation: Animator) {

        }

    }

    /**
     * Looks up every child once and gives the purchase button its disabled, dimmed look until
     * onProductChanged sees a price. In the layout editor it stops right after super, so no
     * lookups or styling run there.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        if (isInEditMode) {
            return
        }

        // purchase_button must exist in the layout, because it is dereferenced below without a
        // check. The other ids may be absent.
        mThumbNailView = ViewFinder.findView(this, R.id.image) as ImageView?
        mPurchaseButton = ViewFinder.findView(this, R.id.purchase_button) as Button?
        mDownloadButton = ViewFinder.findView(this, R.id.download_button) as Button?
        mReadNowButton = ViewFinder.findView(this, R.id.read_button) as Button?
        mCancelDownloadButton = ViewFinder.findView(this, R.id.download_cancel_button) as Button?
        mFavoriteButton = ViewFinder.findView(this, R.id.favorite_button) as FavoriteStarView?
        mNewBadgeView = ViewFinder.findView<View>(this, R.id.badge_frame)
        mDownloadProgressBar = ViewFinder.findView(this, R.id.download_progress) as ProgressBar?
        mDownloadTextView = ViewFinder.findView(this, R.id.download_textview) as TextView?
        mIssueTitle = ViewFinder.findView(this, R.id.product_title) as TextView?
        mTapToRead = ViewFinder.findView<View>(this, R.id.tap_to_read)
        mExtractingTxt = ViewFinder.findView(this, R.id.extract_txt) as TextView?
        mExtractingProgress = ViewFinder.findView(this, R.id.extract_progress_txt) as TextView?
        mPurchaseButton!!.setEnabled(false)

        // This is the same styling as the null-price case in onProductChanged and should be kept
        // in step with it.
        if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mPurchaseButton!!.background = ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round)
            } else {
                mPurchaseButton!!.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round))
            }
        } else {
            mPurchaseButton!!.setBackgroundColor(resources.getColor(R.color.solid_grey_40))
        }

        mPurchaseButton!!.setTextColor(resources.getColor(R.color.brand_text_color_dimmed))
    }


    /**
     * The framework consults this for each touch passing through the group. Returning true diverts
     * the rest of the gesture to this view's onTouchEvent and sends ACTION_CANCEL to the child
     * that had it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // In archive mode all touches are intercepted by this view
        return archiveMode
    }

    /**
     * Cancels any pending image load for the thumbnail and drops its drawable, stops the
     * extracting dots loop, then stops listening; onAttachedToWindow re-adds the listener for the
     * same product and restarts the dots while the extracting indicator is shown.
     */
    override fun onDetachedFromWindow() {
        if (mThumbNailView != null) {
            val imageLoader = ImageLoader.getInstance()
            imageLoader.cancelDisplayTask(mThumbNailView!!)
            mThumbNailView!!.setImageDrawable(null)
        }

        if (null != threadHandler) {
            threadHandler!!.removeCallbacks(runnable)
        }

        threadHandler = null
        runnable = null

        if (mProduct != null) {
            mProduct!!.removeListener(this)
        }

        super.onDetachedFromWindow()
    }

    /**
     * Pairs with the removal in onDetachedFromWindow. The product setter also registers, so a
     * product set while detached is added both there and here.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (mProduct != null) {
            mProduct!!.addListener(this)
        }
        // The dots loop was stopped on detach, and it resumes only when the indicator was left
        // visible.
        if (mExtractingProgress != null && mExtractingProgress!!.visibility == View.VISIBLE) {
            startExtractingDots()
        }
    }

    companion object {
        private val TAG = "a"
        /**
         * Half of this, 500 ms, is the duration animateProgressBar uses.
         */
        private val SECOND_MS = 1000

        private val MEGABYTE = 1024 * 1024
        private val MEGABYTE_FLOAT = (1024 * 1024).toFloat()

        private val MAX_CACHE_BYTES = MEGABYTE * 10

        /**
         * A null-tolerant setVisibility, so layouts may leave out any optional child.
         */
        fun setVisibilityIfPresent(view: View?, vis: Int) {
            if (null != view) {
                view.setVisibility(vis)
            }
        }

        /**
         * True only when a fulfillment service instance exists and its library offers at least one
         * subscription product while none is active. A missing service, library or list gives
         * false.
         */
        val hasAvailableSubscription: Boolean
            get() {
                val fulfillment = FulfillmentService.instance ?: return false

                val library = fulfillment.library
                val hasAvailable = library != null && library.available_subscription_products != null && !library.available_subscription_products!!.isEmpty()

                return hasAvailable && library!!.activeSubscriptionProducts.isEmpty()
            }

        /**
         * Keeps the filled fraction when the max changes. Example: progress 30 of max 60 with a
         * new max of 200 gives 30 / 60f * 200 = 100. A current max of 0 makes the division NaN or
         * infinite; toInt turns NaN into 0, and setProgress clamps the rest.
         */
        private fun setProgressScaled(bar: ProgressBar, newMax: Int) {
            val progress = (bar.getProgress() / bar.getMax().toFloat() * newMax).toInt()

            bar.setMax(newMax)
            bar.setProgress(progress)
        }

        /**
         * Cancels and clears the thumbnail's view animation, so the alpha pulse ends and
         * startThumbnailPulse can begin a new one.
         */
        fun stopThumbnailPulse(itemView: ProductItemView2) {
            if (itemView.mThumbNailView != null) {
                val currentAnimation = itemView.mThumbNailView!!.animation
                if (null != currentAnimation) {
                    currentAnimation.cancel()
                }

                itemView.mThumbNailView!!.animation = null
            }
        }

        /**
         * Starts a 1 s fade to 33 % alpha that reverses forever. It starts only when no animation
         * is attached, so repeated calls during a download don't restart it.
         */
        fun startThumbnailPulse(itemView: ProductItemView2) {
            if (itemView.mThumbNailView != null) {
                if (itemView.mThumbNailView!!.animation == null) {
                    val fadeOut = AlphaAnimation(1f, .33f)
                    fadeOut.duration = 1000
                    fadeOut.repeatCount = Animation.INFINITE
                    fadeOut.repeatMode = Animation.REVERSE
                    itemView.mThumbNailView!!.startAnimation(fadeOut)
                }
            }
        }

        /**
         * Hands the bar to ProgressAnimator for a 500 ms animation toward toProgress. The progress
         * bar must exist, since it is dereferenced with !!.
         */
        fun animateProgressBar(itemView: ProductItemView2, toProgress: Int) {
            ProgressAnimator.animateProgress(itemView.mDownloadProgressBar!!, toProgress, SECOND_MS / 2).start()
        }
    }

    /**
     * While false, the next onProgressChanged sets the progress without animating and then flips
     * this to true. setAnimateDownloadProgress can set it back.
     */
    protected var mAnimateDownloadProgress = false

    fun setAnimateDownloadProgress(animate: Boolean) {
        mAnimateDownloadProgress = animate
    }
}
