/*
 * Builds the view for reading one issue by inflating the main layout, sizing the page pager and
 * its frame from the issue dimensions scaled to the display, and attaching a fragment pager
 * adapter. The issue's navigation type and its count of verticals decide whether a scrubber drawer
 * is attached, whether swipe is disabled and whether a page indicator is wired up. An overlay
 * pager is set up only when the issue has overlays. Each call posts an "Issue Opened" analytics
 * event on the default EventBus. The short overload opens at page 0 and passes no archive host,
 * token or account number to the adapter.
 */
package com.alvavex.svenbenny.mibkit;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.adapters.IssueFragmentPagerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.IssuePagerAdapter;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.interfaces.ArchiveHost;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.mibkit.views.OverlayViewPager;
import com.alvavex.svenbenny.mibkit.views.RectPageIndicator;
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer;

import de.greenrobot.event.EventBus;

public class IssueViewFactory {

    private static final String TAG = "a";

    /**
     * Creates the issue view without an archive host, opened at the first page.
     *
     * @param host The holding fragment.  Created so the children of the ViewPager
     *                    can use the IssueFragment for communication
     * @param archiveHost unused; no archive host is passed on
     * @param page unused; the view opens at the first page
     * @param issue the current issue
     */
    public final View createIssueView(final Fragment host,
                                final ArchiveHost archiveHost,
                                final int page,
                                MIBIssue issue) {
        // The adapter also receives null for the access token and the account number.
        return createIssueView(host, null, 0, issue, null, null);
    }

    /**
     *
     * @param host The holding fragment.  Created so the children of the ViewPager
     *                    can use the IssueFragment for communication
     * @param archiveHost The archive host handed to the pager adapter.
     * @param page The page to open to
     * @param issue the current issue
     * @param accessToken Access token handed to the pager adapter.
     * @param accountNumber The account number of the current user if not null.
     *
     */
    public final View createIssueView(final Fragment host,
                                final ArchiveHost archiveHost,
                                final int page,
                                MIBIssue issue,
                                final String accessToken,
                                final String accountNumber) {

        // The scaled issue size, used for both the frame size and the square pager side.
        int height;
        int width;

        // The blocks load their images through Universal Image Loader.
        RenderUtils.initImageLoader(host.getActivity().getApplicationContext());

        LayoutInflater inflater = host.getLayoutInflater(null);

        View view = inflater.inflate(AppResources.Layouts.main_content, null);

        IssueViewPager pager = (IssueViewPager) view.findViewById(AppResources.Ids.pager);

        pager.setMIBIssue(issue);

        IssueSize maxIssueSize = new IssueSize(issue.issueHeight, issue.issueWidth);

        // The casts below truncate the scaled size, e.g. a 1024-tall issue at scale 0.75 gives
        // height 768.
        float scale = RenderUtils.computeScale(
                host.getResources().getDisplayMetrics(),
                maxIssueSize);

        height = (int) (issue.issueHeight * scale);
        width = (int) (issue.issueWidth * scale);
        // Orientation decides whether the pager is squared and in which order the frame's sides
        // are set.
        int orientation = host.getResources().getConfiguration().orientation;

        IssueFragmentPagerAdapter adapter =
                new IssueFragmentPagerAdapter(host.getChildFragmentManager(),
                        issue,
                        archiveHost,
                        host.getActivity().getApplicationContext(),
                        accessToken,
                        accountNumber);

        // make the pager square unless scrolling is locked in portrait
        if (!issue.scrollLocked || orientation != Configuration.ORIENTATION_PORTRAIT) {
            // The square side is the larger scaled dimension, e.g. height 768 and width 576 give a
            // 768 by 768 pager.
            int hw = Math.max(height, width);
            ViewGroup.LayoutParams params = pager.getLayoutParams();
            params.height = hw;
            params.width = hw;
            pager.setLayoutParams(params);
        }

        FrameLayout pagerFrame = (FrameLayout) view.findViewById(AppResources.Ids.issueViewFrame);

        // In portrait the frame is width by height; otherwise the sides are swapped, e.g. 576 by
        // 768 becomes 768 wide and 576 tall.
        RelativeLayout.LayoutParams rlp = (orientation == Configuration.ORIENTATION_PORTRAIT)
                ? new RelativeLayout.LayoutParams(width, height)
                : new RelativeLayout.LayoutParams(height, width);
        pagerFrame.setLayoutParams(rlp);

        pager.setAdapter(adapter);

        Resources res = pager.getResources();

        pager.setOffscreenPageLimit(res.getInteger(AppResources.Integers.offscreenPageLimit));
        // This has to follow setAdapter, because a ViewPager without an adapter has no pages to
        // select.
        pager.setCurrentItem(page);

        // The drawer is always inflated, and each branch below either adds it to the root or sets
        // it GONE.
        ScrubberDrawer drawer = (ScrubberDrawer) inflater.inflate(AppResources.Layouts.scrubber_view, null);


        // Default navigation with several verticals keeps swipe enabled and attaches the scrubber
        // below the pager.
        if (issue.navigationType == MIBIssue.NavigationType.Default && issue.verticals.size() > 1) {

            drawer.setMIBIssue(issue);

            int drawerHeight = (int) host.getResources()
                    .getDimension(AppResources.Dimens.default_scrubber_height);

            RelativeLayout.LayoutParams scrubberLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, drawerHeight);

            ((RelativeLayout) view).addView(drawer, scrubberLayoutParams);

            // These rules still take effect after addView, because they change the same params
            // object the view holds.
            scrubberLayoutParams.addRule(RelativeLayout.BELOW, AppResources.Ids.pager);
            scrubberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            if (!issue.navigationIndicatorsDisabled) {
                // The indicator follows the pager, takes the issue scales as its rect heights and
                // forwards page changes to the drawer, so the scrubber tracks the current page.
                RectPageIndicator indicator = (RectPageIndicator) view.findViewById(AppResources.Ids.indicator);
                indicator.setViewPager(pager);
                indicator.setRectHeights(issue.scales);
                indicator.setOnPageChangeListener(drawer);
            }
        } else if ((issue.navigationType == MIBIssue.NavigationType.Links
                ||  issue.navigationType == MIBIssue.NavigationType.LinksNoChrome)
                && issue.verticals.size() > 1) {
            // disable swipe
            pager.setUserCanSwipe(false);
            // The drawer is never added to the root in this branch, so only the detached instance
            // is hidden.
            drawer.setVisibility(View.GONE);

        } else if (issue.navigationType == MIBIssue.NavigationType.LinksScrubber && issue.verticals.size() > 1) {
            // LinksScrubber turns swipe off as the link types do, but attaches the scrubber as
            // Default does, with no page indicator.
            pager.setUserCanSwipe(false);

            drawer.setMIBIssue(issue);

            int drawerHeight = (int) host.getResources().getDimension(AppResources.Dimens.default_scrubber_height);

            RelativeLayout.LayoutParams scrubberLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, drawerHeight);

            ((RelativeLayout) view).addView(drawer, scrubberLayoutParams);

            scrubberLayoutParams.addRule(RelativeLayout.BELOW, AppResources.Ids.pager);
            scrubberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        } else {
            // This branch also handles every navigation type when the issue has one or zero
            // verticals.
            drawer.setVisibility(View.GONE);
        }

        // The overlay pager follows the main pager's offscreen limit, start page and square sizing
        // rule, and is hidden when overlays is null or empty.
        OverlayViewPager op = (OverlayViewPager) view.findViewById(AppResources.Ids.overlay);

        if (issue.overlays != null && issue.overlays.size() > 0) {

            IssuePagerAdapter opa = new IssuePagerAdapter(host.getChildFragmentManager(), issue);

            op.setAdapter(opa);
            op.setOffscreenPageLimit(res.getInteger(AppResources.Integers.offscreenPageLimit));
            op.setCurrentItem(page);
            if (!issue.scrollLocked || orientation != Configuration.ORIENTATION_PORTRAIT) {
                int hw = Math.max(height, width);
                ViewGroup.LayoutParams params = op.getLayoutParams();
                params.height = hw;
                params.width = hw;
                op.setLayoutParams(params);
            }

        } else {
            op.setVisibility(View.GONE);
        }

        // Both the "issue" and "article" parameters carry the issue GUID.
        AnalyticsEvent event = new AnalyticsEvent();
        event.mEventDescription = "Issue Opened";
        event.mParameters.put("issue",issue.issueGuid );
        event.mParameters.put("article",issue.issueGuid );
        EventBus.getDefault().post(event);


        // No verticals: black background, tapping toggles the scrubber.
        if (issue.verticals.isEmpty()) {
            // An empty verticals list always takes the final else branch above, so the drawer is
            // already hidden; 0xFF000000 is opaque black.
            pagerFrame.setBackgroundColor(0xFF000000);
            // A tap only posts a "toggle" ScrubberEvent, and subscribers on the default bus decide
            // what happens.
            pagerFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    ScrubberEvent event = new ScrubberEvent();
                    event.mAction = "toggle";
                    EventBus.getDefault().post(event);
                }
            });
        }
        return view;
    }
}
