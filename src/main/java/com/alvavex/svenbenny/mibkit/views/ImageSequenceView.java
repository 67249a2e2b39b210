/*
 * Shows one frame of an image sequence at a time and steps through it on a timer, by horizontal
 * swipes, or by taps that toggle the timer. startAutoplay posts a runnable that reschedules itself
 * on the view's handler. Each tick reads the shared running flag and calls nextImage, while
 * stopAutoplay only clears that flag, so the loop ends on its next tick. nextImage and
 * previousImage own the index and loop counter and decide, at either end of the sequence, whether
 * to start another pass or stop. Frames are loaded synchronously through the shared ImageLoader
 * with memory-only caching, and an EventBus event can start autoplay after a delay.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.greenrobot.event.EventBus;

import java.lang.ref.SoftReference;

/**
 * An ImageView that plays a sequence of images,
 * with tap and swipe support
 */
public class ImageSequenceView extends ImageView {
    /**
     * Created on the constructing thread, normally the main thread, so autoplay ticks run on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    private String[] images;
    /**
     * Position of the frame shown by the last step; every call to nextImage or previousImage
     * leaves it between 0 and images.length - 1.
     */
    private int index;
    /**
     * Milliseconds between ticks, from 1000 / fps with integer division, so 24 fps gives 41 ms.
     */
    private int delayMillis;
    /**
     * Checked by the tick loop on each run, so clearing it stops playback one tick later.
     */
    private boolean running;
    /**
     * True while a tick runnable is scheduled; only the runnable clears it, when it finds running
     * false, and startAutoplay uses it to avoid posting a second loop.
     */
    private boolean autoplayPosted;
    /**
     * Soft reference to this view, read by the tick runnable and the swipe handler; the runnable
     * ends the loop if it comes back null.
     */
    private SoftReference<ImageView> imageRef;
    private DisplayImageOptions displayOptions;
    private boolean tapEnabled;
    private boolean wrapAround;
    private boolean swipeEnabled;
    private boolean wrapOnSwipe;
    /**
     * Pass limit for autoplay when loopsAllowed is set; zero means no limit.
     */
    private int maxLoops;
    /**
     * Number of extra passes started by running off either end of the sequence.
     */
    private int loopCount;
    private boolean loopsAllowed;

    /**
     * Turns a quick tap into a start or stop of autoplay and turns horizontal movement into
     * single-frame steps; every event is reported as handled.
     */
    private final class SwipeTouchListener implements OnTouchListener {
        private long downTime;
        private float swipeDistance = 0.0f;
        /**
         * Set when a swipe interrupts a scheduled autoplay loop, so lifting the finger is then
         * treated like a tap.
         */
        private boolean wasScrolled = false;

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            final String image;
            float currentX;
            float historicalX;
            boolean handled;

            handled = true;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP: {
                    swipeDistance = 0.0f;
                    // Gives touch interception back to the parent, undoing the block set during
                    // ACTION_MOVE.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // Less than 150 ms between down and up counts as a tap, but only when taps are
                    // enabled; a swipe that interrupted autoplay gets in here even without
                    // tapEnabled.
                    if ((System.currentTimeMillis() - downTime < 150 && tapEnabled) || wasScrolled) {
                        // A tap while a loop is still scheduled stops it; otherwise playback
                        // starts or resumes.
                        if (autoplayPosted && tapEnabled) {
                            stopAutoplay();
                        } else {
                            // If wrapping is on or the pass limit was reached, the counter resets
                            // so a fresh set of passes can run, and from the last frame the index
                            // rewinds. Example: with maxLoops 3, a loopCount of 2 meets 2 >= 2 and
                            // resets to 0.
                            if (wrapAround || loopCount >= maxLoops - 1) {
                                loopCount = 0;
                                if (index == images.length - 1) {
                                    index = 0;
                                }
                            }
                            startAutoplay();
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    downTime = System.currentTimeMillis();
                    wasScrolled = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Any drag while swipes are enabled stops autoplay and keeps the parent from
                    // taking the gesture until ACTION_UP.
                    if (swipeEnabled) {
                        if (autoplayPosted) {
                            wasScrolled = true;
                        }
                        stopAutoplay();
                        getParent().requestDisallowInterceptTouchEvent(true);

                        // The delta runs from the oldest batched sample in this event to the
                        // current position, so each move event adds only its own travel.
                        if (event.getHistorySize() > 0) {
                            historicalX = event.getHistoricalX(0);
                        } else {
                            historicalX = event.getX();
                        }

                        currentX = event.getX();

                        final float dX = currentX - historicalX;

                        swipeDistance += dX;

                        // One frame is stepped once more than 2 px of travel has built up, then
                        // the total restarts. Leftward travel steps to the previous frame and
                        // rightward travel to the next.
                        if (Math.abs(swipeDistance) > 2.0F) {
                            if (swipeDistance < 0.0f) {
                                image = previousImage(true);
                            } else {
                                image = nextImage(true);
                            }

                            swipeDistance = 0.0f;

                            final ImageView imageView = imageRef.get();
                            // Loaded synchronously on the touch thread, so the frame is set before
                            // the next move event is handled.
                            imageView.setImageBitmap(ImageLoader.getInstance().loadImageSync(image, (ImageSize) null, displayOptions));
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_OUTSIDE: {
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    break;
                }
                default: {
                    break;
                }
            }

            return handled;
        }
    }

    /**
     * Advances the index and handles running off the end. A new pass starts at 0 for a swipe
     * without wrapOnSwipe, or for autoplay when loopsAllowed is set and either maxLoops is 0 or
     * loopCount is below maxLoops - 1. Otherwise the index holds on the last frame if a wrap flag
     * applies, or returns to 0, and autoplay stops. Example: with 5 frames, maxLoops 3 and
     * loopsAllowed, the first two overruns go to 0 with loopCount 1 then 2, and the third stops
     * after three passes.
     */
    private String nextImage(boolean swipe) {
        index++;

        if (index > images.length - 1) {
            if ((swipe && !wrapOnSwipe) || (!swipe && maxLoops == 0 && loopsAllowed) || (!swipe && loopCount < maxLoops - 1 && loopsAllowed)) {
                index = 0;
                loopCount++;
            } else {
                if ((swipe &&  wrapOnSwipe) || wrapAround) {
                    index = images.length - 1;
                } else {
                    index = 0;
                }
                stopAutoplay();
            }
        }

        return images[index];
    }

    /**
     * Mirror of nextImage for stepping backwards. Below 0, a new pass starts at the last frame
     * under the same conditions. Otherwise the index holds at 0 if a wrap flag applies, or jumps
     * to the last frame, and autoplay stops.
     */
    private String previousImage(boolean swipe) {
        index--;

        if (index < 0) {
            if ((swipe && !wrapOnSwipe) || (!swipe && maxLoops == 0 && loopsAllowed) || (!swipe && loopCount < maxLoops - 1 && loopsAllowed)) {
                index = images.length - 1;
                loopCount++;
            } else {
                if ((swipe &&  wrapOnSwipe) || wrapAround) {
                    index = 0;
                } else {
                    index = images.length - 1;
                }
                stopAutoplay();
            }
        }

        return images[index];
    }

    private String getNext() {
        return nextImage(false);
    }

    private String getPrevious() {
        return previousImage(false);
    }

    /**
     * Always a non-swipe step, so the tick loop follows the loop and pass-limit rules.
     */
    private String getNextForAutoplay() {
        return getNext();
    }

    /**
     * Constructs a new ImageSequenceView that controls the image by
     * autoplaying it or responding to basic taps and swipes.
     * Autoplay stops at the end of the sequence or after maxLoops loops.
     *
     * @param imagePaths The images of the sequence
     * @param fps The number of frames per second to display
     * @param context The context to work within
     */
    public ImageSequenceView(final String[] imagePaths,
                             final int fps,
                             final Context context,
                             final boolean wrap,
                             final boolean swipeWrap,
                             final boolean swipe,
                             final int maxLoops,
                             final boolean tap,
                             boolean fIsThereLoopingAllowedInParameter) {
        super(context);

        this.images = imagePaths;
        // start before the first image, so the first step shows image 0
        this.index = -1;
        this.imageRef = new SoftReference<>(this);
        this.running = false;
        this.autoplayPosted = false;
        // fps must be positive; a value of 0 throws ArithmeticException here.
        this.delayMillis = 1000 / fps;
        this.wrapAround = wrap;
        this.wrapOnSwipe = swipeWrap;
        this.swipeEnabled = swipe;
        this.tapEnabled = tap;
        this.maxLoops = maxLoops;
        this.loopCount = 0;
        this.loopsAllowed = fIsThereLoopingAllowedInParameter;

        // build the display options up front
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.imageScaleType(ImageScaleType.NONE);
        this.displayOptions = builder.build();
        // load and set the initial image
        this.setImageBitmap(ImageLoader.getInstance().loadImageSync(imagePaths[0], (ImageSize) null, this.displayOptions));

        EventBus.getDefault().register(this);

        super.setOnTouchListener(new SwipeTouchListener());
    }

    /**
     * Starts the autoplay loop, which sets an image every 1/fps seconds
     */
    public synchronized final void startAutoplay() {
        // Set before the posted check so that a loop already scheduled keeps going instead of
        // ending on its next tick.
        running = true;

        if (autoplayPosted) {
            return;
        }

        final Runnable mImageSequencer = new Runnable() {
            @Override
            public final void run() {
                final ImageView imgRef = imageRef.get();

                // When autoplay is stopped or the view reference is gone, the loop ends without
                // rescheduling and clears the flag so the next startAutoplay posts a fresh loop.
                if (!(running && imgRef != null)) {
                    autoplayPosted = false;
                    return;
                }

                autoplayPosted = true;
                // Rescheduled before the frame load, so the load time falls inside the interval
                // rather than being added to it.
                handler.postDelayed(this, delayMillis);

                // A hidden view keeps ticking but does not advance, so the sequence continues from
                // the same frame once it is shown.
                if (imgRef.isShown()) {
                    final String image = getNextForAutoplay();
                    imgRef.setImageBitmap(ImageLoader.getInstance().loadImageSync(image, (ImageSize) null, displayOptions));
                }
            }
        };

        handler.post(mImageSequencer);
    }

    /**
     * Stops the autoplay loop; it can be restarted at any time
     */
    public synchronized final void stopAutoplay() {
        // The posted runnable is not removed; autoplayPosted stays true until the next tick sees
        // this flag.
        running = false;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Avoids a second registration, since the constructor registers before the first attach
        // and only detaching unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * EventBus calls this on the main thread. When the event's block hides controls, autoplay
     * starts after startDelay seconds; for example, a startDelay of 3 posts the task 3000 ms
     * later.
     */
    public void onEventMainThread(ImageSequenceDelayStartEvent imageSequenceDelayStartEvent) {
        if (imageSequenceDelayStartEvent.getImageSequenceBlock().hideControls) {
            int delay = imageSequenceDelayStartEvent.getImageSequenceBlock().startDelay * 1000;
            Handler mHandler = new Handler();
            mHandler.postDelayed(new AutoplayTask(this), delay);
        }
    }
}
