/*
 * Shows each Slide as a SlideView page built straight from its blocks and keeps each slide's view
 * hierarchy state under the slide's name. Views in the pager are tracked by position in
 * activeViews. When a view is destroyed, its state moves into savedStates and is applied and
 * discarded the next time that slide is instantiated. saveState writes the pending states plus
 * fresh snapshots of the active views into a Bundle, and restoreState reads one entry per slide
 * name back from such a Bundle. Because names are the keys, slides that share a name share one
 * saved state.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.blockview.BlockViewBuilder;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.SlideView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter which shows each Slide as a {@link SlideView}.
 */
public class SlidePagerAdapter extends PagerAdapter {
    /** The Context. */
    private Context                     context;
    /** List of Slides to view in this pager. */
    public List<Slide>                  slides;
    /** The size of the current issue. */
    private IssueSize                   issueSize;
    /** Pixel density of the device. */
    private float                       density;
    /** Slides which are currently being viewed. */
    private SparseArray<SlideView>      activeViews;
    /** Saved slides.  These are mapped to the Slide's name. */ 
    private Map<String, SparseArray<Parcelable>>  savedStates;

    public SlidePagerAdapter(List<Slide> slides, Context context, IssueSize issueSize, float density) {
        this.slides                 = slides;
        this.context                = context;
        this.issueSize              = issueSize;
        this.density                = density;
        this.activeViews            = new SparseArray<SlideView>();
        this.savedStates            = new HashMap<String, SparseArray<Parcelable>>();
    }

    @Override
    public final Object instantiateItem(ViewGroup root, int index) {
        // A new view is built for every instantiation; views are never reused.
        SlideView slideView = SlidePagerAdapter.createSlideView (
                this.context,
                slides.get(index),
                this.issueSize,
                this.density            );
        
        // The view id is its position, for example 2 for the third slide. Hierarchy state is
        // stored under view ids, so the id must be set before restoring.
        slideView.setId(index);
        
        // Restore any saved view state
        String       stateKey  = slides.get(index).name;
        SparseArray<Parcelable> viewState = savedStates.get(stateKey);
        if (viewState != null) {
            slideView.restoreHierarchyState(viewState);
            // Removed after use so the pending copy cannot be reapplied; from now on the live view
            // is snapshotted through activeViews.
            savedStates.remove(stateKey);
        }
        
        activeViews.put(index, slideView);
        
        root.addView(slideView);
        return slideView;
    }

    
    @Override
    public final void restoreState (Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // The loader must be set before the parcelables are read out of the bundle.
            bundle.setClassLoader(loader);
            
            for (Slide slide : slides) {
                // Slides without an entry are stored with a null value, which instantiateItem
                // treats as no saved state.
                savedStates.put(slide.name, bundle.getSparseParcelableArray(slide.name));
            }
        }
    }
    
    
    @Override
    public final Parcelable saveState () {
        Bundle state = null;
        // savedStates.size() also counts null values left by restoreState, and
        // putSparseParcelableArray may then receive null.
        if (savedStates.size() > 0) {
            state = new Bundle();
            for (Map.Entry<String, SparseArray<Parcelable>> entry : savedStates.entrySet()) {
                state.putSparseParcelableArray(entry.getKey(), entry.getValue());
            }
        }
        
        // A Bundle is returned even when there is nothing to save.
        if (state == null) {
            state = new Bundle();
        }
        
        // Save the state of any active views
        SlideView activeView;
        SparseArray<Parcelable> viewState;
        // Active snapshots are written after the pending states, so if a name appears in both, the
        // live view's state replaces the pending one.
        for (int i = 0; i < activeViews.size(); i++) {
            int key = activeViews.keyAt(i);
            
            activeView = activeViews.get(key);
            if (activeView != null) {
                viewState = new SparseArray<Parcelable>();
                activeView.saveHierarchyState(viewState);
            } else {
                viewState = null;
            }
            
            if (viewState != null) {
                // The key is a position, mapped back to the slide's name so that restoreState can
                // find it.
                state.putSparseParcelableArray(slides.get(key).name, viewState);
            }
        }
        
        return state;
    }
    
    
    @Override
    public final void destroyItem (ViewGroup parent, int index, Object object) {
        // Objects that are not SlideViews are neither tracked nor removed.
        if (SlideView.class.isInstance(object)) {
            activeViews.delete(index);
            SparseArray<Parcelable> viewState = new SparseArray<Parcelable>();
            ((SlideView) object).saveHierarchyState(viewState);
            
            // The state is filed under the slide name for instantiateItem to pick up later.
            savedStates.put(slides.get(index).name, viewState);
            
            parent.removeView((View) object);
        }
    }

    @Override
    public final int getCount() {
        // A null list counts as empty. instantiateItem still expects slides to hold the index it
        // is given.
        if (slides == null) return 0;
        return this.slides.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key.
        return view == object;
    }
    
    /**
     * Inflates a {@link SlideView} for the given slide and adds the views of its blocks,
     * with clickable areas and popups on top.
     */
    private static SlideView createSlideView(Context context, Slide slide, IssueSize issueSize, float density) {
        // The layout is inflated without a parent, so layout params are set right after: full
        // width, with the slide's own height.
        SlideView result = (SlideView) LayoutInflater.from(context).inflate(AppResources.Layouts.slide, null);
        result.setLayoutParams(new FrameLayout.LayoutParams (
                FrameLayout.LayoutParams.MATCH_PARENT,
                slide.height
        ));
        
        result.setBackgroundColor(slide.backgroundColor);
        
        Resources resources         = context.getResources();
        // Built from the display metrics, the current orientation and the issue size, and shared
        // by every block's layout.
        ViewportOffsets layoutMetrics = new ViewportOffsets (
                resources.getDisplayMetrics (),
                resources.getConfiguration ().orientation,
                issueSize.width,
                issueSize.height                        
        );
        
        
        Collection<View> popups = null;
        Collection<View> clickables = null;
        
        List<View> blockViews;
        // Every block's views are added to result as they are built; only clickable areas and
        // popups are collected for raising.
        for (Block block : slide.blocks) {
            blockViews = BlockViewBuilder.createBlockViews (
                    context,
                    result,
                    block,
                    RenderUtils.createLayoutParams (block, layoutMetrics),
                    density,
                    null,
                    layoutMetrics
            );
            
            for (View view : blockViews) {
                if (ClickableAreaBlock.ClickableAreaView.class.isInstance(view)) {
                    if (clickables == null) clickables = new ArrayList<View>();
                    clickables.add(view);
                } else if (InlinePopupView.class.isInstance(view)) {
                    if (popups == null) popups = new ArrayList<View>();
                    popups.add(view);
                }
            }
        }
        
        // Bring links and popups to the front of the layer stack
        if (clickables != null) {
            // Clickable areas are raised first and popups after them, so popups end up above
            // clickable areas, and both sit above all other block views.
            for (View view : clickables) {
                view.bringToFront();
            }
        }
        if (popups != null) {
            for (View view : popups) {
                view.bringToFront();
            }
        }
        
        // The returned view has no parent yet; instantiateItem adds it to the pager.
        return result;
    }
}
