/*
 * Pages horizontally through the verticals of one MIBIssue and forwards EventBus events to the
 * VerticalFragment on the current page. When the issue has overlays, it also forwards them to the
 * current fragment of the visible overlay pager. It listens on the bus only while attached to a
 * window, and on detach it saves each live slideshow's current slide id to shared preferences.
 * Every page change, from setCurrentItem or from a swipe reported through onPageScrolled, goes
 * through notifyPageChanged, which keeps selectedPosition and posts a sticky VerticalSelectedEvent
 * once a page has settled. JumpEvent paths are tried in a fixed order: plain index, root, slide
 * within the current module, "//" block, then module names and $-keywords. setMIBIssue must be
 * called before attaching or receiving events, since most handlers dereference the issue, and the
 * adapter must be an IssueFragmentPagerAdapter.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.IssueFragmentPagerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.IssuePagerAdapter;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueViewPager extends ViewPager {
    /**
     * Matches slide names such as "$slide-3" and captures the digits; handleJumpPath turns them
     * into the zero-based deck index 2.
     */
    private Pattern slidePattern = Pattern.compile("^\\$slide-(\\d+)$");
    /* -1 marks that no page has been selected yet. */
    private int selectedPosition = -1;
    /**
     * When false, both touch methods return false, so the user cannot swipe and touches reach the
     * children; programmatic setCurrentItem still moves the pager.
     */
    private boolean swipeEnabled = true;
    /**
     * Stays true until the first onPageScrolled for an issue with overlays has aligned the overlay
     * with the current vertical.
     */
    private boolean firstScroll = true;
    /**
     * The value of position + positionOffset from the previous scroll callback, used to tell
     * direction: 2.3 after 2.1 means moving forward.
     */
    private float lastOffset;
    /**
     * Position from the previous scroll callback; a difference of more than one page between
     * callbacks is treated as a fast scroll.
     */
    private int previousPage;
    PopupEvent popupEvent;
    /**
     * Target of the last one-argument setCurrentItem call; onPageScrolled uses it to decide
     * whether falling back below half a page closes overlay popups.
     */
    int requestedItem;
    /**
     * The page the current scroll is counted as being on, moved when the offset crosses half a
     * page; each move to a new page can close overlay popups.
     */
    int lastItem;
    /**
     * Page indexes on which a popup was opened; both close methods iterate over it.
     */
    HashSet<Integer> pagesWithPopups = new HashSet<Integer>();
    /**
     * The latest PopupEvent per page, so a second popup on the same page replaces the first and
     * only the latest is closed later.
     */
    HashMap<Integer, PopupEvent> popupsByPage = new HashMap<Integer, PopupEvent>();

    public IssueViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While swiping is enabled, an IllegalArgumentException from the base pager is treated as "not
     * intercepted" instead of propagating.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            boolean result = false;
            try {
                result = super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
            }

            return result;
        }

        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits, so the base pager never sees the event while swiping is disabled.
        return swipeEnabled && super.onTouchEvent(event);
    }


    @Override
    protected void onAttachedToWindow() {
        // Paired with unregister in onDetachedFromWindow; while registered, each onEventMainThread
        // method receives its event type on the main thread.
        EventBus.getDefault().register(this);

        super.onAttachedToWindow();

        // A sticky JumpEvent is taken off the bus and handled once the view state that a fragment
        // restores after this attach is in place, so that state does not undo the jump.
        JumpEvent jumpEvent = EventBus.getDefault().removeStickyEvent(JumpEvent.class);
        // Removing the sticky event also means a later attach will not replay the same jump.
        if (jumpEvent != null) post(() -> onEventMainThread(jumpEvent));

        // Runs only while no page has been reported and an issue is set: the current item is
        // adopted and announced sticky. Until this happens, notifyPageChanged ignores every change
        // because selectedPosition is -1.
        if (selectedPosition < 0 && issue != null) {
            selectedPosition = getCurrentItem();

            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = selectedPosition;
            verticalSelectedEvent.mIssueGUID = issue.issueGuid;

            EventBus.getDefault().postSticky(verticalSelectedEvent);
        }
    }

    /**
     * Shows the bookmark icon of the fragment at the event's vertical position when mType is 1 and
     * hides it (alpha 0) for any other type; a page without a fragment is left alone.
     */
    public void onEventMainThread(FavoriteEvent favoriteEvent) {
        VerticalFragment fragment = ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(favoriteEvent.mVerticalPosition);
        if (fragment != null) {
            View v = fragment.getView().findViewById(R.id.bookmarkIcon);
            v.setAlpha(favoriteEvent.mType == 1 ? 1f : 0f);
        }
    }

    /**
     * The popup is recorded under the current page before being shown, so closeAllPopups and
     * closePopupsOnOverlay can close it later.
     */
    public void onEventMainThread(PopupEvent popupEvent) {
        pagesWithPopups.add(getCurrentItem());
        popupsByPage.put(getCurrentItem(), popupEvent);
        this.popupEvent = popupEvent;
        ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(getCurrentItem()).showPopup(popupEvent.mPopup, popupEvent.mAction);

        // The overlay is a sibling view with id overlay in the parent; the popup is mirrored on
        // its current fragment only while it is visible.
        if (issue.overlays != null && issue.overlays.size() > 0) {
            OverlayViewPager overlay = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                VerticalFragment fragment = ((IssuePagerAdapter) overlay.getAdapter()).getFragmentAt(overlay.getCurrentItem());
                if (fragment != null) fragment.showPopup(popupEvent.mPopup, popupEvent.mAction);
            }
        }
    }

    /**
     * Same fan-out as popups: the current page's fragment always gets the media action, and the
     * visible overlay's current fragment gets it too.
     */
    public void onEventMainThread(MediaEvent mediaEvent) {
        ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(getCurrentItem()).handleMediaEvent2(mediaEvent.mMediaId, mediaEvent.mAction);

        if (issue.overlays != null && issue.overlays.size() > 0) {
            OverlayViewPager overlay = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                VerticalFragment fragment = ((IssuePagerAdapter) overlay.getAdapter()).getFragmentAt(overlay.getCurrentItem());
                if (fragment != null) fragment.handleMediaEvent2(mediaEvent.mMediaId, mediaEvent.mAction);
            }
        }
    }

    /**
     * Open popups are closed before any jump; each later check runs only if no earlier one handled
     * the path.
     */
    public void onEventMainThread(JumpEvent jumpEvent) {
        boolean pageChanged = false;

        Logger.log("JumpEvent", "path: " + jumpEvent.mPath);
        closeAllPopups();

        /*
         *	Try various jump options (vertical changed, root,  module change, etc...)
		 */

        if (jumpEvent.mPath == null &&
                jumpEvent.mVerticalPosition != -1 &&
                jumpEvent.mVerticalPosition >= 0 &&
                jumpEvent.mVerticalPosition < getAdapter().getCount()) {

            // An index jump applies only with no path and an index inside the adapter's range;
            // with 5 pages, index 5 falls through and the method returns at the empty-path check.
            setCurrentItem(jumpEvent.mVerticalPosition);
            pageChanged = true;
        }

        if (!pageChanged) { // check root
            // The path "/" scrolls the current fragment to its "$top" block without changing page.
            if (jumpEvent.mPath != null && jumpEvent.mPath.equals("/")) {
                ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(getCurrentItem()).scrollToBlock("$top");
                pageChanged = true;
            }
        }

        /* check if it's a jump between modules */
        if (!pageChanged) {
            // Paths of the form /module/slide within the current module are handled as slide
            // changes inside that fragment.
            pageChanged = handleJumpPath(jumpEvent);
        }

        /* module jump */
        if (!pageChanged) {
            // "//intro" splits into "" and "intro", so parts[1] is the block id scrolled to on the
            // current page.
            if (jumpEvent.mPath != null && jumpEvent.mPath.startsWith("//")) {
                String[] parts = jumpEvent.mPath.split("//"); // split using double slash.
                ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(getCurrentItem()).scrollToBlock(parts[1]);
                pageChanged = true;
            }
        }

        if (!pageChanged) { // check others
            if (TextUtils.isEmpty(jumpEvent.mPath)) {
                return;
            }
            // A path starting with a single slash names a vertical; a path without a leading slash
            // does nothing.
            if (jumpEvent.mPath.substring(0, 1).equals("/")) {
                // For example "/about/box1/open" splits into "", "about", "box1", "open": the
                // pager moves to the vertical named about and posts block box1 with action open.
                int position = resolveJumpTarget(jumpEvent);
                String[] parts;
                if (position >= 0) {
                    parts = jumpEvent.mPath.split("/");
                    setCurrentItem(position);
                    if (parts.length > 2 && parts[2] != null) {
                        ScrollToBlockEvent event = new ScrollToBlockEvent();
                        event.mPosition = position;
                        event.mBlockID = parts[2];
                        if (parts.length > 3) {
                            event.mAction = parts[3];
                        }
                        // Posted sticky, so a subscriber that registers after the page change
                        // still receives the scroll request.
                        EventBus.getDefault().postSticky(event);
                    }
                } else {
                    ArrayList<VerticalListElement> overlays = issue.overlays;
                    parts = jumpEvent.mPath.split("/");
                    String match = parts[1];
                    for (int i = 0; i < overlays.size(); i++) {
                        if (overlays != null && match != null) {
                            if (issue.overlays.size() > 0) {
                                if (overlays.get(i).name.equals(match)) {
                                    break;
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * The trigger id fires the clickable area on the current fragment and, if the overlay is
     * visible, on the overlay's current fragment as well.
     */
    public void onEventMainThread(TriggerEvent triggerEvent) {
        Logger.log("TriggerEvent", "triggerId: " + triggerEvent.mTriggerId);
        ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(getCurrentItem()).triggerClickableArea(triggerEvent.mTriggerId);
        if (issue.overlays != null && issue.overlays.size() > 0) {
            OverlayViewPager overlay = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                ((IssuePagerAdapter) overlay.getAdapter()).getFragmentAt(overlay.getCurrentItem()).triggerClickableArea(triggerEvent.mTriggerId);
            }
        }
    }

    /**
     * Replies with this pager's selectedPosition when the GUID is this issue's, and with -1 for
     * any other issue; the reply is not sticky.
     */
    public void onEventMainThread(IssueSelectedEvent event) {
        if (issue.issueGuid.equals(event.mIssueGUID)) {
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = selectedPosition;
            verticalSelectedEvent.mIssueGUID = event.mIssueGUID;
            EventBus.getDefault().post(verticalSelectedEvent);
        } else {
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = -1;
            verticalSelectedEvent.mIssueGUID = event.mIssueGUID;
            EventBus.getDefault().post(verticalSelectedEvent);
        }
    }

    public void onEventMainThread(HotZoneEvent hotZoneEvent) {
        // mZone is a bit mask checked against issue.flags; if none of its bits are enabled for the
        // issue, the tap is passed on as a SingleTapEvent.
        if ((issue.flags & hotZoneEvent.mZone) != 0) {
            Logger.log("HotZoneEvent", "got hot-zone event: " + hotZoneEvent.mZone);

            // Bits are tested in the order 4, 1, 2, so a zone value of 5 goes to the next page.
            // From page 0, bit 1 asks for -1: ViewPager clamps it, and notifyPageChanged ignores
            // the negative index.
            if ((hotZoneEvent.mZone & 4) != 0) {
                setCurrentItem(selectedPosition + 1);
            } else if ((hotZoneEvent.mZone & 1) != 0) {
                setCurrentItem(selectedPosition - 1);
            } else if ((hotZoneEvent.mZone & 2) != 0) {
                ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(getCurrentItem()).scrollToBlock("$top");
            }
        } else {
            EventBus.getDefault().post(new SingleTapEvent());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // in case of slideshow, save the current slide
        // so when the current slideshow resumes, it'll start
        // from the last saved point
        EventBus.getDefault().unregister(this);
        // All keys in this preferences file are cleared first, so after detach only the fragments
        // that still exist keep a saved slide.
        SharedPreferences sharedPref = getContext().getSharedPreferences
                ("com.alvavex.svenbenny.mibkit.VerticalFragment", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        IssueFragmentPagerAdapter adapter = (IssueFragmentPagerAdapter) getAdapter();
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            VerticalFragment fragment = adapter.getFragmentAt(i);
            if (fragment != null) {
                boolean isSlideShow = (fragment.vertical != null) ? fragment.vertical.getDeck() != null : false;
                if (isSlideShow) {
                    String currentSlideId = fragment.currentSlideId;
                    if (currentSlideId != null && !currentSlideId.equals("")) {
                        // Key example: a vertical with id 12 is stored as
                        // "vertical_12_currentSlideId"; empty or null slide ids are not written.
                        editor.putString("vertical_" + fragment.getVerticalId() + "_currentSlideId",
                                currentSlideId);
                    }
                }
            }
        }
        // apply writes the editor's changes asynchronously.
        editor.apply();
    }

    //returns true if anything has been made
    private boolean handleJumpPath(JumpEvent jumpEvent) {
        boolean changed = false;
        if (jumpEvent.mPath != null && jumpEvent.mPath.startsWith("/")) {
            // For example "/$current/$slide-2" splits into "", "$current", "$slide-2"; "/about"
            // has only two parts and returns false.
            String[] parts = jumpEvent.mPath.split("/");

            /*
             * Weird case of something empty in [0], a module-name in [1] and an optional SlideId or none
             * in [2]. 'Empty' is always *before* the separator, so no really string parts in [0].
             */

            VerticalFragment fragment = ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(getCurrentItem());
            assert (fragment != null);

            if (parts.length > 2) {

                // check if we're already in the same module
                if (!parts[1].equals(issue.verticals.get(getCurrentItem()).name)) {
                    // A path naming a different module, other than "$current", is left to
                    // resolveJumpTarget.
                    if (!"$current".equals(parts[1])) {
                        return false;
                    }
                }

                String slideName = parts[2];
                String currentSlideID = fragment.currentSlideId;
                String number;

                // Check if we're even looking for a page number, jump to page then.
                Matcher m = slidePattern.matcher(slideName);
                // Numbered slides move the deck pager directly: "$slide-3" becomes index 2 and is
                // applied only if the fragment has a deck pager with more than 2 pages.
                if (m.matches()) {
                    number = m.group(1);
                    int index = -1;
                    try {
                        // The pattern allows only digits, so parsing fails only for numbers too
                        // large for an int, leaving index at -1 and nothing changed.
                        index = Integer.parseInt(number) - 1;
                    } catch (NumberFormatException e) {
                    }
                    if (index >= 0 && fragment.vertical != null && fragment.vertical.getDeck() != null && fragment.deckViewPager != null) {
                        if (fragment.deckViewPager.getCount() > index) {
                            // okay it exists
                            fragment.deckViewPager.setCurrentItem(index);
                            changed = true;
                        }
                    }
                } else if (currentSlideID == null || !currentSlideID.equals(slideName)) {
                    // A named slide is used only if it is not already current. For "/about/s1"
                    // with s1 current, this returns false, and the later check moves to about and
                    // posts s1 as a block id.
                    changed = fragment.navigateToSlide(slideName);
                }
            }
        }

        return changed;
    }

    private int resolveJumpTarget(JumpEvent jumpEvent) {
        int position = -1;

        // The second segment picks the target: "/$next/x" gives "$next", and "/about/" gives
        // "about".
        String seg = jumpEvent.mPath.split("/")[1];

        if (seg.equals("$current")) {
            position = getCurrentItem();
        } else if (seg.equals("$next")) {
            // "$next" on the last page and "$previous" on the first page both stay where they are
            // instead of leaving the range.
            position = getCurrentItem() + 1;
            if (getAdapter().getCount() <= position) {
                position = getCurrentItem();
            }
        } else if (seg.equals("$previous")) {
            position = getCurrentItem() - 1;
            if (position < 0) {
                position = 0;
            }
        } else if (seg.equals("$first")) {
            position = 0;
        } else if (seg.equals("$last")) {
            // With an empty adapter, "$last" gives -1, which the name search below may then
            // replace.
            position = getAdapter().getCount() - 1;
        }

        /* normal case -- handle path-segment that might be something like "/about/". */

        String targetModule = seg;
        // Module names are searched only when no keyword matched; an unknown name stays -1, so the
        // caller changes no page.
        if (position == -1) {
            ArrayList<VerticalListElement> verticals = issue.verticals;
            for (int i = 0; i < verticals.size(); i++) {
                if (verticals.get(i).name.equals(targetModule)) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    private void notifyPageChanged(int position, float positionOffset) {
        /*
		 * this is where a selected element -- swipebar etc. -- is being scrolled.
		 */
        if (selectedPosition == -1 || position < 0 || position >= getAdapter().getCount()) return;

        // Only settled positions (offset 0) that differ from selectedPosition are announced. A
        // swipe from 2 to 3 reports offsets such as 2.4 and 2.8, then 3 with offset 0, which posts
        // once.
        if (selectedPosition != position && positionOffset == 0) {
            /*
			 * this is now actually a chosen value. Not only a transition between them.
			 */

            selectedPosition = position;

            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = position;
            verticalSelectedEvent.mIssueGUID = issue.issueGuid;

            EventBus.getDefault().postSticky(verticalSelectedEvent);
        }
    }

    @Override
    public final void setCurrentItem(int item, boolean smoothScroll) {
        // autoScroll issues always jump without animation; unlike the one-argument form, this one
        // leaves requestedItem and lastItem unchanged.
        super.setCurrentItem(item, issue.autoScroll ? false : smoothScroll);
        notifyPageChanged(item, 0);
    }

    @Override
    public void setCurrentItem(int item) {
        // Both fields are set to the target before moving, so onPageScrolled counts the target
        // page as already reached.
        requestedItem = item;
        lastItem = item;
        if (issue.autoScroll) {
            super.setCurrentItem(item, false);
        } else {
            super.setCurrentItem(item);
        }
        notifyPageChanged(item, 0);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Swipes are reported through notifyPageChanged here, because a user swipe does not go
        // through setCurrentItem.
        notifyPageChanged(position, positionOffset);

        // Overlay syncing runs only for issues with overlays; the overlay is the sibling view with
        // id overlay.
        if (issue.overlays != null && issue.overlays.size() > 0) {
            OverlayViewPager overlay = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
            ArrayList<VerticalListElement> verticals = issue.verticals;

            ((IssuePagerAdapter) overlay.getAdapter()).getFragmentAt(overlay.getCurrentItem());
            Float currentVersion = new Float(issue.version);
            Float v7 = new Float("6.70");

            boolean animating = false;
            // For issue versions at or above 6.70, a vertical without an overlay name hides the
            // overlay, and a named one shows it.
            if (currentVersion.compareTo(v7) == 0 || currentVersion.compareTo(v7) == 1) {
                float currentOffset = position + positionOffset;

                // Moving forward past half a page switches to the next vertical's overlay: at
                // position 2 with offset 0.6, vertical 3's overlay is selected.
                if (currentOffset > lastOffset) {
                    if (position + 1 < verticals.size()) {
                        if (positionOffset > 0.5) {
                            if (verticals.get(position + 1).overlay == null) {
                                overlay.setVisibility(View.GONE);
                            } else {
                                overlay.setVisibility(View.VISIBLE);
                                overlay.setCurrentItem(findPageIndex(verticals.get(position + 1).overlay), false);
                                animating = true;
                            }
                        }
                    }
                } else if (currentOffset < lastOffset) {
                    if (position >= 0) {
                        if (positionOffset < 0.5) {
                            if (verticals.get(position).overlay == null) {
                                overlay.setVisibility(View.GONE);
                            } else {
                                overlay.setVisibility(View.VISIBLE);
                                overlay.setCurrentItem(findPageIndex(verticals.get(position).overlay), false);
                                animating = true;
                            }
                        }
                    }
                }
                lastOffset = currentOffset;

                // On the first callback, the overlay is aligned with the current vertical even if
                // neither threshold was crossed.
                if (firstScroll) {
                    if (verticals.get(position).overlay == null) {
                        overlay.setVisibility(View.GONE);
                    } else {
                        overlay.setVisibility(View.VISIBLE);
                        overlay.setCurrentItem(findPageIndex(verticals.get(position).overlay), false);
                    }

                    firstScroll = false;
                }

            } else {
                // before 6.70 the overlay's visibility is left as it is
                float currentOffset = position + positionOffset;

                if (currentOffset > lastOffset) {
                    if (position + 1 < verticals.size()) {
                        if (positionOffset > 0.5) {
                            // Verticals without an overlay name select overlay page 0 here,
                            // because findPageIndex falls back to 0.
                            overlay.setCurrentItem(findPageIndex(verticals.get(position + 1).overlay), false);
                            animating = true;
                        }
                    }
                } else if (currentOffset < lastOffset) {
                    if (position >= 0) {
                        if (positionOffset < 0.5) {
                            overlay.setCurrentItem(findPageIndex(verticals.get(position).overlay), false);
                            animating = true;
                        }
                    }
                }
                lastOffset = currentOffset;

                if (firstScroll) {
                    overlay.setCurrentItem(findPageIndex(verticals.get(position).overlay), false);

                    firstScroll = false;
                }

            }

            // When scrolling from the requested page, falling back below half only updates
            // lastItem. Example: requestedItem 2, offset 0.7 gives lastItem 3 and closes popups;
            // offset 0.3 afterwards resets lastItem to 2 without closing.
            if (position == requestedItem) {
                if (positionOffset > 0.5) {
                    if (position + 1 != lastItem) {
                        lastItem = position + 1;
                        closePopupsOnOverlay(overlay);
                    }
                } else {
                    if (position != lastItem) {
                        lastItem = position;
                    }
                }
            } else {
                // Away from the requested page, crossing half a page in either direction closes
                // overlay popups.
                if (positionOffset > 0.5) {
                    if (position + 1 != lastItem) {
                        lastItem = position + 1;
                        closePopupsOnOverlay(overlay);
                    }
                } else {
                    if (position != lastItem) {
                        lastItem = position;
                        // close popups
                        closePopupsOnOverlay(overlay);
                    }
                }

            }

            // A jump of more than one page between callbacks, such as from 1 to 4, closes popups
            // and selects that vertical's overlay at once.
            if (position > previousPage + 1 || position < previousPage - 1) {
                // scrolling from up to down very fast
                closePopupsOnOverlay(overlay);
                overlay.setCurrentItem(findPageIndex(verticals.get(position).overlay), false);
                animating = true; // no need to set the overlay later
            }

            previousPage = position;
            // If no branch above set the overlay page, it is aligned with the pager's current
            // item.
            if (animating == false) {
                overlay.setCurrentItem(findPageIndex(verticals.get(getCurrentItem()).overlay), false);
            }
        }
    }

    /**
     * Replays every recorded popup with the action "close" on the overlay fragment at the same
     * page index; the stored event itself is changed to "close".
     */
    private void closePopupsOnOverlay(OverlayViewPager overlay) {
        if (pagesWithPopups.size() > 0) {
            for (Integer pageNumber : pagesWithPopups) {
                PopupEvent pe = popupsByPage.get(pageNumber);
                VerticalFragment fragment = ((IssuePagerAdapter) overlay.getAdapter()).getFragmentAt(pageNumber);
                if (pe != null && fragment != null) {
                    pe.mAction = "close";
                    fragment.showPopup(pe.mPopup, pe.mAction);
                }
            }
        }
    }

    /**
     * Same as closePopupsOnOverlay, but closes the popups on this pager's own fragments.
     */
    private void closeAllPopups() {
        if (pagesWithPopups.size() > 0) {
            for (Integer pageNumber : pagesWithPopups) {
                PopupEvent pe = popupsByPage.get(pageNumber);
                VerticalFragment fragment = ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(pageNumber);
                if (pe != null && fragment != null) {
                    pe.mAction = "close";
                    fragment.showPopup(pe.mPopup, pe.mAction);
                }
            }
        }
    }

    private int findPageIndex(String name) {
        // Returns 0 when no overlay has the name, including a null name, so the first overlay page
        // is selected.
        int ret = 0;
        for (int i = 0; i < issue.overlays.size(); i++) {
            if (issue.overlays.get(i).name.equals(name)) {
                ret = i;
                break;
            }
        }
        return ret;
    }


    public void setUserCanSwipe(boolean canSwipe) {
        // Read on every touch, so a change takes effect with the next touch event.
        swipeEnabled = canSwipe;
    }


    /**
     * Our own storage for the MIBIssue.
     */
    private MIBIssue issue;

    public void setMIBIssue(MIBIssue issue) {
        // Most handlers and both setCurrentItem forms read this issue, so it must be set before
        // the pager is attached or moved.
        this.issue = issue;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Enforced here because the rest of the class casts getAdapter() to
        // IssueFragmentPagerAdapter.
        if (IssueFragmentPagerAdapter.class.isInstance(adapter)) {
            super.setAdapter(adapter);
        } else {
            throw new IllegalArgumentException("Adapter must be of type IssueViewerAdapter");
        }
    }

    public void onEventMainThread(VerticalDownloadedEvent vde) {
        // redraw
        getAdapter().notifyDataSetChanged();
    }

    /*
     called after search from page to page
     */
    public void onEventMainThread(SearchJumpEvent sje) {
        if (TextUtils.isEmpty(sje.mPath)) {
            return;
        }
        // Expects a path without a leading slash and at least three components: the vertical name,
        // a slide part, and a scroll part.
        String[] pathComponents = sje.mPath.split("/");
        ArrayList<VerticalListElement> verticals = issue.verticals;
        // An unknown vertical name falls back to vertical 0.
        int verticalPosition = 0;
        for (int i = 0; i < verticals.size(); i++) {
            if (verticals.get(i).name.equals(pathComponents[0])) {
                verticalPosition = i;
                break;
            }
        }
        setCurrentItem(verticalPosition);
        // if scrolling module
        if (pathComponents[2].contains(":")) {
            String[] component = pathComponents[2].split(":");
            VerticalFragment verticalFragment = ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(getCurrentItem());
            int y = Integer.parseInt(component[1]);
            TowerScrollView tsv = (TowerScrollView) verticalFragment.getView().findViewById(R.id.TowerView);
            if (tsv != null) {
                tsv.scrollTo(0, y);
            }
        }
        // if fullview slide
        if (pathComponents[1].contains("slide")) {
            // A slide part containing "slide", such as "$slide-2", is turned into the jump
            // "/$current/$slide-2", which handleJumpPath resolves to deck index 1.
            JumpEvent je = new JumpEvent();
            je.mPath = "/$current/" + pathComponents[1];
            EventBus.getDefault().post(je);
        }
        // if slideshow
        else if (pathComponents[1].contains(":")) {
            // Otherwise a slide part such as "p:3" scrolls to (3 - 1) times the view's bottom, so
            // a bottom of 800 gives y 1600.
            String[] component = pathComponents[1].split(":");
            VerticalFragment verticalFragment = ((IssueFragmentPagerAdapter) getAdapter()).getFragmentAt(getCurrentItem());
            String page = component[1];
            TowerScrollView tsv = (TowerScrollView) verticalFragment.getView().findViewById(R.id.TowerView);
            if (tsv != null) {
                tsv.scrollTo(0, (tsv.getBottom() * (Integer.parseInt(page) - 1)));
            }

        }

    }
}
