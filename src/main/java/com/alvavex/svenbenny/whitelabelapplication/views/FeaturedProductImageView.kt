package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.adi.communication.R
import com.alvavex.svenbenny.applib.scheduling.ProgressAnimator
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

class FeaturedProductImageView : RelativeLayout, ProductInfo.ProductListener {

    constructor(context: Context) : super(context)

    /**
     * Constructs a new FeaturedProductImageView.
     *
     * @param context this View's Context
     * @param attrs this View's attributes
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var progressBar: ProgressBar? = null
    var tapToRead: TextView? = null
        private set
    /** Whether this View is the current page of its containing ViewPager. */
    var currentPage = false
    private var progressActive: Boolean = false
    var productInfo: ProductInfo? = null
        /**
         * Sets the ProductInfo member variable representing the product state.
         *
         * @param productInfo ProductInfo object for this image
         */
        set(productInfo) {
            // Detach from the previous product first, so it stops calling back into this view.
            this.productInfo?.removeListener(this)
            field = productInfo
            if (productInfo != null) {
                productInfo.addListener(this)
                // The same paused-state label rule as the pager's transformer, applied as soon as
                // a product is set.
                if (tapToRead != null && productInfo.state == ProductInfo.STATE_PAUSED) {
                    // Update tap to read label visibility, if needed
                    tapToRead!!.visibility = if (currentPage) View.VISIBLE else View.GONE
                }
            }
        }

    private var imageView: View? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        progressBar = findViewById<View>(R.id.download_progress) as ProgressBar
        progressBar!!.isIndeterminate = false
        tapToRead = findViewById<View>(R.id.tap_to_read) as TextView
        imageView = findViewById(R.id.image)
    }

    // -------------------------------------------------------------- //
    // ---------------------- ProductListener Methods --------------- //
    // -------------------------------------------------------------- //
    override fun onProductChanged() {
        if (progressBar == null) {
            return
        }

        progressBar!!.isIndeterminate = false
        // The state is read when the posted block runs, not when the change was reported.
        post {
            if (productInfo!!.state == ProductInfo.STATE_DOWNLOADING) {
                progressBar!!.visibility = VISIBLE
            } else if (productInfo!!.state == ProductInfo.STATE_PAUSED) {
                if (tapToRead != null) {
                    // Update tap to read label visibility, if needed
                    tapToRead!!.visibility = if (currentPage) View.VISIBLE else View.GONE
                }
            } else if (productInfo!!.state == ProductInfo.STATE_DOWNLOADED) {
                stopPulse()
                progressBar!!.visibility = View.INVISIBLE
            } else {
                stopPulse()
                progressBar!!.visibility = View.INVISIBLE
                progressActive = false
                if (tapToRead != null) {
                    // Hide tap to read label, if needed
                    tapToRead!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onSizeChanged(w: Int, h: Int) {
    }

    /**
     * Updates the download progress bar; pulses the image while the total size is unknown.
     */
    override fun onProgressChanged(bytesLeft: Long, totalBytes: Long, animate: Boolean) {
        if (progressBar == null) {
            return
        }
        post {
            // A non-positive total means the size is unknown, so the image pulses instead of
            // showing progress.
            if (totalBytes <= 0) {
                startPulse()
                return@post
            }
            stopPulse()

            progressBar!!.max = totalBytes.toInt().toLong().toInt()
            if (bytesLeft <= 0) {
                progressBar!!.progress = totalBytes.toInt().toLong().toInt()
            }

            // the first update sets the progress without animation
            if (!progressActive) {
                // The first update jumps straight to the value. For example, 2000 total and 500
                // left sets progress to 1500.
                progressBar!!.progress = (totalBytes - bytesLeft).toInt()
                progressActive = true
                return@post
            }

            // Later updates animate to the new value over 500 ms.
            ProgressAnimator.animateProgress(progressBar!!, (totalBytes - bytesLeft).toInt(), 500).start()
        }
    }

    /**
     * Starts a pulsating animation for the ImageView
     */
    private fun startPulse() {
        val imgView = imageView ?: return
        // A running animation is left alone, so repeated calls don't restart the pulse.
        if (imgView.animation != null) {
            return
        }
        // Fades between full and one-third opacity, reversing every second until stopPulse.
        val anim = AlphaAnimation(1.0f, 0.33f)
        anim.duration = 1000
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        imgView.startAnimation(anim)
    }

    /**
     * Stops the pulsating animation for the ImageView
     */
    private fun stopPulse() {
        val imgView = imageView ?: return
        imgView.animation?.cancel()
        // Clearing the animation lets the next startPulse begin a fresh one.
        imgView.animation = null
    }
}
