/*
 * Shows an issue's table-of-contents vertical in a dialog. newInstance stores the TOC element,
 * sizes, guid, path, version and compact flag as arguments. onCreateView parses the vertical's
 * XML, works out a TOC size when none is stored, scales it, and fills a deck pager and a tower
 * scroll view inside a frame of that size. Between onStart and onStop the dialog is registered on
 * the default EventBus and dismisses itself on a JumpEvent.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.adapters.SlidePagerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parser.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import de.greenrobot.event.EventBus;
import org.xml.sax.SAXException;

public class TocDialog extends DialogFragment {
    private static final String TAG = TocDialog.class.getSimpleName();

    public static TocDialog newInstance(final MIBIssue issue) {

        TocDialog tocDialog = new TocDialog();

        // Setting the style here, before the dialog exists, removes the title and applies the TOC
        // theme.
        tocDialog.setStyle(STYLE_NO_TITLE, AppResources.Style.TOCDialogStyle);
        Bundle args = new Bundle();
        args.putParcelable("toc", issue.titleElement);
        // IssueSize takes height first, then width.
        args.putParcelable("issue_size", new IssueSize(issue.issueHeight, issue.issueWidth));
        args.putParcelable("toc_size", new IssueSize(issue.tocHeight, issue.tocWidth));
        args.putString("guid", issue.issueGuid);
        args.putString("path", issue.issueUrl);
        args.putString("version", issue.version);
        args.putBoolean("compact", issue.scrollLocked);
        tocDialog.setArguments(args);
        return tocDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Custom window animations and a transparent window background, so only the inflated TOC
        // layout is drawn.
        dialog.getWindow().getAttributes().windowAnimations = AppResources.Style.TOCAnimationStyle;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Make sure that the dialog is closed when the user touches outside of the dialog window.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = this.getArguments();

        final int orientation = getResources().getConfiguration().orientation;
        final DisplayMetrics display = getResources().getDisplayMetrics();

        final VerticalListElement tocElement = args.getParcelable("toc");

        String verticalHome = args.getString("path");

        // For a TOC link "toc" this gives "<issue path>/verticals/toc/vertical.xml".
        String verticalPath = verticalHome + "/verticals/" + tocElement.link + "/vertical.xml";

        final IssueSize issueSize = args.getParcelable("issue_size");

        // One scale factor, from the display and the issue size, is used for both parses and for
        // scaling the TOC size.
        final float scale = RenderUtils.computeScale(display, issueSize);

        Vertical verticalModel = null;

        IssueSize tocSize = args.getParcelable("toc_size");

        // If we don't have a size yet for the TOC element, we need to calculate one
        if (tocSize.height < 0 || tocSize.width < 0) {

            // A parse error or a null model returns null, which gives the dialog no content view.
            try {
                verticalModel = VerticalParser.parseVertical(verticalPath, orientation, false, scale, verticalHome, args.getString("guid"));
            } catch (SAXException e) {
                e.printStackTrace();
                return null;
            }

            if (verticalModel == null)
                return null;

            // The unscaled tower height is the sum of the heights of blocks whose index is -1. The
            // width is the widest block over the tower blocks and, below, over all slide blocks.
            int maxTowerPosition = 0;
            int maxBlockWidth = 0;
            if (verticalModel.getTower() != null) {

                for (Block block : verticalModel.getTower().blocks) {
                    if (block.index == -1)
                        maxTowerPosition += block.height;
                    if (maxBlockWidth < block.width)
                        maxBlockWidth = block.width;
                }
            }

            int maxDeckPosition = 0;

            if (verticalModel.getDeck() != null) {
                for (Slide slide : verticalModel.getDeck().slides) {

                    // The deck height is the sum of all slide heights.
                    maxDeckPosition += slide.height;

                    for (Block block : slide.blocks) {
                        if (maxBlockWidth < block.width)
                            maxBlockWidth = block.width;

                    }
                }
            }

            float screenWidth = display.widthPixels;
            float screenHeight = display.heightPixels;

            // Without a deck height, the tower height stands in for it.
            if (maxDeckPosition <= 0) {
                maxDeckPosition = maxTowerPosition;
            }

            // The height below takes the smaller of tower and deck height (the deck alone when the
            // tower is 0) and caps it at 90% of the screen. Tower 1500, deck 2000 and a 1920-pixel
            // screen give min(1728, 1500) = 1500.
            int maxScreenWidth = (int) (screenWidth * 0.90f);

            // Limit the TOC to 90% of the screen
            tocSize.height = Math.min((int) (screenHeight * 0.90f), Math.min(maxTowerPosition <= 0 ? maxDeckPosition : maxTowerPosition, maxDeckPosition));
            // Width is the widest block, capped at 90% of the screen width.
            tocSize.width = Math.min(maxScreenWidth, maxBlockWidth);
        }

        // Both sides are scaled and truncated: 1500 by 1000 at scale 0.5 becomes 750 by 500.
        IssueSize scaledSize = new IssueSize((int) (tocSize.height * scale), (int) (tocSize.width * scale));

        Logger.debug(TAG, "tocSize[" + scaledSize.width + "," + scaledSize.height + "] scaled from [" + tocSize.width + "," + tocSize.height + "] using scaleFactor: " + scale);

        try {
            // The model that is displayed comes from this second parse with the third argument set
            // to true, which runs whether or not the size was computed above.
            verticalModel = VerticalParser.parseVertical(verticalPath, orientation, true, scale, verticalHome, args.getString("guid"));
        } catch (SAXException e) {
            e.printStackTrace();
            return null;
        }

        if (verticalModel == null)
            return null;

        FrameLayout tocDialogView = (FrameLayout) inflater.inflate(AppResources.Layouts.toc_dialog, container, false);
        VerticalView verticalFrame = (VerticalView) tocDialogView.findViewById(AppResources.Ids.verticalFrame);

        final ViewportOffsets viewportOffsets = new ViewportOffsets(display, orientation, scaledSize.height, scaledSize.width);

        // The offsets are computed for the scaled size and then zeroed, so the tower margin below
        // gains nothing and the tower adapter gets no top or left shift.
        viewportOffsets.topOffset = 0;
        viewportOffsets.leftOffset = 0;

        DeckViewPager deckPager = (DeckViewPager) verticalFrame.findViewById(AppResources.Ids.deckViewPager);

        deckPager.setTOC(true);

        // Without a deck the pager keeps no adapter.
        if (verticalModel.getDeck() != null) {
            SlidePagerAdapter adapter = new SlidePagerAdapter(verticalModel.getDeck().slides, getActivity(), scaledSize, scale);
            deckPager.setAdapter(adapter);
        }

        Tower tower = verticalModel.getTower();
        TowerScrollView towerView = (TowerScrollView) verticalFrame.findViewById(AppResources.Ids.TowerView);

        towerView.setTOC(true);
        towerView.configureIssue(scaledSize, args.getBoolean("compact"), args.getString("guid"), 0f);

        if (tower != null) {
            FrameLayout.LayoutParams towerParams = (FrameLayout.LayoutParams) towerView.getLayoutParams();

            towerParams.topMargin += viewportOffsets.topOffset;

            // The tower view's height is the scaled TOC height, capped at the display height.
            towerParams.height = Math.min(display.heightPixels, scaledSize.height);

            towerView.setLayoutParams(towerParams);


            TowerScrollAdapter adapter = new TowerScrollAdapter(getActivity(), scale, null, tower.blocks, viewportOffsets, args.getString("version", ""));

            TowerContentView towerContentView = (TowerContentView) inflater.inflate(AppResources.Layouts.tower, towerView, false);
            towerContentView.setTowerModel(tower);

            // The content view is at least as tall as the adapter's getMaxBottom() value.
            towerContentView.setMinimumHeight(adapter.getMaxBottom());

            towerView.addView(towerContentView);

            towerView.setAdapter(adapter);
        } else {
            // A vertical without a tower hides the tower view entirely.
            towerView.setVisibility(View.GONE);
        }

        // The frame holding the pager and the tower takes the scaled TOC size.
        FrameLayout.LayoutParams verticalParams = (FrameLayout.LayoutParams) verticalFrame.getLayoutParams();
        verticalParams.height = scaledSize.height;
        verticalParams.width = scaledSize.width;
        verticalFrame.setLayoutParams(verticalParams);
        return tocDialogView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart and unregistration in onStop pair up, so JumpEvents reach the
        // dialog only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    /**
     * EventBus calls this on the main thread for each JumpEvent posted while the dialog is
     * registered; any jump closes the TOC.
     */
    public void onEventMainThread(JumpEvent event) {
        dismiss();
    }

}
