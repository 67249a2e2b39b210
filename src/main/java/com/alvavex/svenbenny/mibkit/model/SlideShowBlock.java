/*
 * Configures and builds a paged slideshow of blocks. createView inflates the slideshow layout and
 * backs the SlideShowViewPager with a SlideShowAdapter over a copy of blocks. It also wires the
 * optional page indicator and picks a page transformer and scroll duration from transitionStyle.
 * startAutoPlay, stopAutoPlay, getCurrentIndex and setSource work through the viewPager and
 * adapter that createView stores. Before createView they do nothing, and getCurrentIndex returns
 * -1. The settings go through a Parcel in a fixed order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.alvavex.svenbenny.mibkit.transition.DepthPageTransformer;
import com.alvavex.svenbenny.mibkit.transition.DirectionalPageTransformer;
import com.alvavex.svenbenny.mibkit.transition.FadePageTransformer;
import com.alvavex.svenbenny.mibkit.views.SlideShowPageIndicator;
import com.alvavex.svenbenny.mibkit.views.SlideShowViewPager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlideShowBlock extends AbstractBlockItem {

    public boolean showIndicator = false;
    public boolean userCanScroll = false;
    public boolean autoPlay = false;
    /**
     * 0 means the resource default is loaded in createView and written back into this field.
     */
    public int autoPlayInterval = 0;
    /**
     * Holds a value from parseTransitionStyle: 0 none, 1 slide, 2 fade, 3 fadein.
     */
    public int transitionStyle = 0;
    public boolean loop = false;
    public int pageColor = 0;
    public int fillColor = 0;
    public ArrayList<Block> blocks = new ArrayList<Block>();
    /**
     * -1 means unset. createView raises it to the chosen style's default duration.
     */
    public int scrollDuration = -1;

    /**
     * For example, "$slideshow-slide-12" captures "12", which setSource compares with block
     * titles.
     */
    private Pattern slideIdPattern = Pattern.compile("^\\$slideshow-slide-(\\d+)$");
    private SlideShowAdapter adapter = null;
    private SlideShowViewPager viewPager = null;
    private SlideShowPageIndicator pageIndicator = null;
    private FrameLayout container = null;
    private int currentPosition = -1;
    /**
     * Cleared only by transition style 0, and carried through the Parcel.
     */
    private boolean smoothScroll = true;

    public SlideShowBlock() {
    }

    /**
     * Unknown text and null both give 0, the same as "none". For example, "FADE" gives 2.
     */
    public static int parseTransitionStyle(String value) {
        int n = 0;
        if (value != null) {
            if (value.equalsIgnoreCase("slide"))
                n = 1;
            else if (value.equalsIgnoreCase("fade"))
                n = 2;
            else if (value.equalsIgnoreCase("fadein"))
                n = 3;
            else if (value.equalsIgnoreCase("none"))
                n = 0;
        }
        return n;
    }

    public final void addBlock(Block block) {
        blocks.add(block);
    }

    public final int getCurrentIndex() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }
        return -1;
    }

    @Override
    public final View createView(Context context) {
        if (autoPlayInterval == 0) {
            // Written back into the field, so a later parcel or createView call reuses the loaded
            // value.
            autoPlayInterval = context.getResources().getInteger(AppResources.Integers.default_slideShow_autoPlayInterval);
        }

        container = (FrameLayout) LayoutInflater.from(context).inflate(AppResources.Layouts.slideshow, null);
        viewPager = (SlideShowViewPager) container.findViewById(AppResources.Ids.view_pager);

        int offscreenPageLimit = context.getResources().getInteger(AppResources.Integers.default_slideShow_offscreenPageLimit);
        viewPager.setOffscreenPageLimit(offscreenPageLimit);

        adapter = new SlideShowAdapter(context, this);
        // The adapter gets a copy, so blocks added through addBlock after createView do not appear
        // as pages.
        adapter.blocks = new ArrayList<Block>(blocks);
        // Records the real number of blocks before any looping padding.
        adapter.originalCount = adapter.blocks.size();
        adapter.notifyDataSetChanged();
        adapter.setAutoLoop(loop);
        if (loop)
            adapter.setMinimumCount(offscreenPageLimit * 2 + 1);
        viewPager.setAdapter(adapter);

        if (showIndicator) {
            pageIndicator = (SlideShowPageIndicator) container.findViewById(AppResources.Ids.slideShowPageIndicator);
            // A colour of 0 counts as unset, so fully transparent black cannot be chosen for the
            // indicator.
            if (pageColor != 0) {
                pageIndicator.setPageColor(pageColor);
                pageIndicator.setStrokeColor(pageColor);
            }
            if (fillColor != 0) {
                pageIndicator.setFillColor(fillColor);
            }
            pageIndicator.setViewPager(viewPager);
            viewPager.setPageIndicator(pageIndicator);
        }

        int defaultDuration = context.getResources().getInteger(AppResources.Integers.default_slideShow_pageTransition_scrollDuration);

        // Apply the page transition for the configured style
        switch (transitionStyle) {
            case 0: // none
                smoothScroll = false;
                viewPager.setPageTransformer(false, new FadePageTransformer());
                defaultDuration = 0;
                break;

            case 1: // slide
                defaultDuration = context.getResources().getInteger(
                        AppResources.Integers.default_slideShow_slidePageTransition_scrollDuration);
                break;

            case 2: // fade
                viewPager.setPageTransformer(false, new DepthPageTransformer());
                defaultDuration = context.getResources().getInteger(
                        AppResources.Integers.default_slideShow_fadePageTransition_scrollDuration);
                break;

            case 3: // fade in
                viewPager.setPageTransformer(false, new DirectionalPageTransformer(viewPager.getCurrentItem()));
                defaultDuration = context.getResources().getInteger(
                        AppResources.Integers.default_slideShow_slidePageTransition_scrollDuration);
                break;

            default:
                break;
        }

        // The duration is only ever raised, never lowered. For example, -1 with style 0 becomes 0,
        // while a configured value above the style default is kept.
        if (scrollDuration < defaultDuration) {
            scrollDuration = defaultDuration;
        }

        viewPager.setAutoScrollDuration(scrollDuration);

        viewPager.setUserCanScroll(userCanScroll);
        viewPager.setAutoPlayInterval(autoPlayInterval);
        viewPager.setSmoothScroll(smoothScroll);

        return container;
    }

    /**
     * Does nothing before createView. When autoPlay is on, it queues the pager's runnable to run
     * once after autoPlayInterval milliseconds.
     */
    public final void startAutoPlay() {
        if (viewPager != null) {
            viewPager.setAutoPlay(autoPlay);
            // Schedule the first automatic page change
            if (viewPager.autoPlay) {
                viewPager.handler.postDelayed(viewPager.autoScrollRunnable, viewPager.autoPlayInterval);
            }
        }
    }

    public final void stopAutoPlay() {
        if (viewPager != null) {
            // Removes any pending posts of the runnable, so the next automatic page change does
            // not happen.
            viewPager.handler.removeCallbacks(viewPager.autoScrollRunnable);
        }
    }

    /**
     * Handles the commands first, last, next and previous, or a slide selected by title. An empty
     * source, or a call before createView, is ignored. Next and previous pass the current index
     * plus or minus 1 without a range check. Last uses adapter.getBlockCount() - 1.
     */
    @Override
    public final void setSource(String source) {
        if (!TextUtils.isEmpty(source)) {
            if (viewPager != null) {
                if ("$slideshow-slide-first".equals(source)) {
                    viewPager.setCurrentItem(0);
                    return;
                }
                if ("$slideshow-slide-last".equals(source)) {
                    viewPager.setCurrentItem(adapter.getBlockCount() - 1);
                    return;
                }
                if ("$slideshow-slide-next".equals(source)) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    return;
                }
                if ("$slideshow-slide-previous".equals(source)) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    return;
                }

                Matcher matcher = slideIdPattern.matcher(source);
                if (matcher.matches()) {
                    String strIndex = matcher.group(1);
                    // The captured digits are compared as text with each block title, and the
                    // first match wins. For example, "$slideshow-slide-07" matches the title "07"
                    // but not "7". The jump happens without animation, and if nothing matches the
                    // method returns without moving.
                    for (int i = 0; i < adapter.getBlockCount(); i++) {
                        Block block = adapter.blocks.get(i);
                        if (block != null) {
                            if (strIndex.equals(block.title)) {
                                viewPager.setCurrentItem(i, false);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    // Parcelable
    // ----------------------------------------------------------------------------------------

    public final static Parcelable.Creator<SlideShowBlock> CREATOR = new Parcelable.Creator<SlideShowBlock>() {
        @Override
        public SlideShowBlock createFromParcel(Parcel source) {
            return new SlideShowBlock(source);
        }

        @Override
        public SlideShowBlock[] newArray(int size) {
            return new SlideShowBlock[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match the private constructor. pageColor and fillColor are not written,
        // so a restored block has both at 0.
        parcel.writeParcelable(uri, flags);
        parcel.writeByte((byte) (showIndicator ? 1 : 0));
        parcel.writeByte((byte) (userCanScroll ? 1 : 0));
        parcel.writeByte((byte) (autoPlay ? 1 : 0));
        parcel.writeByte((byte) (loop ? 1 : 0));
        parcel.writeByte((byte) (smoothScroll ? 1 : 0));
        parcel.writeInt(autoPlayInterval);
        parcel.writeInt(transitionStyle);
        parcel.writeInt(scrollDuration);
        parcel.writeList(blocks);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. The adapter and views stay null
     * until createView runs again.
     */
    private SlideShowBlock(Parcel parcel) {
        uri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
        showIndicator = parcel.readByte() > 0;
        userCanScroll = parcel.readByte() > 0;
        autoPlay = parcel.readByte() > 0;
        loop = parcel.readByte() > 0;
        smoothScroll = parcel.readByte() > 0;
        autoPlayInterval = parcel.readInt();
        transitionStyle = parcel.readInt();
        scrollDuration = parcel.readInt();
        blocks = parcel.readArrayList(Block.class.getClassLoader());
    }
}
