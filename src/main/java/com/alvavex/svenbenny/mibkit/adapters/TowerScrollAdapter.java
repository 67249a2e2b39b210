package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.blockview.BlockViewBuilder;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Lays out blocks in one tall scrolling column and attaches or detaches their views as the visible
 * range moves. Blocks are indexed by their top and bottom edges, so a scroll step only looks at
 * blocks whose edge crossed the given range. View state of detached views is kept by view id and
 * reapplied when the views are attached again.
 */
public class TowerScrollAdapter {
    private static final String logTag = TowerScrollAdapter.class.getSimpleName();
    
    protected Context                                   context;
    protected float                                     density;
    protected ViewportOffsets                       layoutMetrics;
    protected DisplayImageOptions                      imageLoader;
    
    /** Maps each {@link Block} to a layout index. */
    protected Map<Block, Integer>                       blockIndices;
    /** Maps each {@link Block} to a {@link FrameLayout.LayoutParams}. */
    protected Map<Block, FrameLayout.LayoutParams>      blockLayouts;
    /** Maps the blocks to their top Y-coordinate. */
    protected SortedMap<Integer, ArrayList<Block>>      blocksByTop;
    /** Maps the blocks to their bottom Y-coordinate. */
    protected SortedMap<Integer, ArrayList<Block>>      blocksByBottom;
    /** Maps the layout index of the blocks to their currently attached views. */ 
    protected SortedMap<Integer, List<View>>            attachedViews;
    /** Saved state for block views. */
    protected SparseArray<SparseArray<Parcelable>>      savedViewStates;
    
    /** The maximum screen offset to which this adapter can serve up content. */
    public int maxHeight    = 0;
    
    
    /**
     * Create a new TowerScrollAdapter.
     */
    public TowerScrollAdapter(Context context, float density, DisplayImageOptions imageLoader, List<Block> blocks, ViewportOffsets layoutMetrics, String version) {
        this.context        = context;
        this.density        = density;
        this.layoutMetrics  = layoutMetrics;
        
        // The passed image loader is not used
        this.imageLoader    = null;
        int nBlocks         = blocks.size();
        
        blockIndices        = new HashMap<Block, Integer>(nBlocks);
        blockLayouts        = new HashMap<Block, FrameLayout.LayoutParams>(nBlocks);
        
        blocksByTop         = new TreeMap<Integer, ArrayList<Block>>();
        blocksByBottom      = new TreeMap<Integer, ArrayList<Block>>();
        attachedViews       = new TreeMap<Integer, List<View>>();
        savedViewStates     = new SparseArray<SparseArray<Parcelable>>();
        
        layoutBlocks(blocks, version);
        
        // Compute the size of the scrolling container
        for (Block block : blockIndices.keySet()) {
            // Skip modal popups
            if (block.popupInfo != null && block.popupInfo.type == PopupInfo.PopupType.MODAL)
                continue;
            
            // maxHeight uses only the block's own extent. It ignores clickable areas and skips
            // modal popups, so it can be smaller than getMaxBottom(), which covers both. Example:
            // topMargin 1000, height 500 and margins 20 and 30 give a bottom of 1450.
            int blockBottom = blockLayouts.get(block).topMargin + block.height - (block.marginTop + block.marginBottom);
            
            if (blockBottom > maxHeight) {
                maxHeight = blockBottom;
            }
        }
    }
    
    
    /**
     * Compute the layout of these blocks
     */
    private void layoutBlocks(List<Block> blocks, String version) {
        // Fills blockLayouts, blockIndices, blocksByTop and blocksByBottom for every block and
        // overwrites each block's opacity. In landscape the first block is read unconditionally,
        // so blocks must not be empty there.
        int deviceOrientation = context.getApplicationContext().getResources().getConfiguration().orientation;
        int orderModeConfig = context.getApplicationContext().getResources().getInteger(AppResources.Integers.brand_a_layer_order_mode);

        int orderMode = orderModeConfig;

        // Mode 0 picks the layer order mode from the MIB version
        if(orderModeConfig == 0) {
            double mibVersion;
            try{
                // version must not be null here: Double.valueOf throws NullPointerException for
                // null, and the catch below does not handle it. Unparsable text falls back to 5.0
                // and so selects mode 1.
                mibVersion = Double.valueOf(version);
            } catch (NumberFormatException e) {
                Logger.error(logTag, "Unable to parse mib version.", e);
                mibVersion = 5.0;
            }

            // Example: "4.2" selects mode 2 (list order); "5" or "5.1" selects mode 1.
            if( mibVersion < 5.0) {
                orderMode = 2;
            } else {
                orderMode = 1;
            }
        }

        // Mode 2 keeps the blocks in list order, any other mode sorts them for layering
        if(orderMode == 2) {
            int currentYOffset;
            if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE){
                Block firstBlock = blocks.get(0);
                // In landscape, a first block with snap 1 starts at 0. Any other value
                // lifts every block by topOffset.
                if (firstBlock != null && firstBlock.snap != 1){
                    currentYOffset = -layoutMetrics.topOffset;
                }else{
                    currentYOffset = 0;
                }
            }
            else{
                currentYOffset = 0;
            }

            for (int i = 0; i < blocks.size(); i++) {
                Block block = blocks.get(i);
                FrameLayout.LayoutParams layoutParams = RenderUtils.createLayoutParams(block, layoutMetrics);
                // Blocks stack: each one starts at the running offset, which is the sum of the
                // heights of earlier blocks whose index is -1.
                layoutParams.topMargin += currentYOffset;

                // A block whose index is not -1 is shifted by its index in pixels and does not
                // advance the running offset, so it overlays its neighbours. Example: after blocks
                // of height 800 and 600 (both index -1), a block with index 40 lands at its own
                // topMargin + 1400 + 40, and the next block still starts at 1400.
                if(block.index != -1){
                    layoutParams.topMargin += block.index;
                }

                // Add the block's index and layout parameters to the relevant maps
                blockIndices.put(block, i);
                // In this mode the layer index is the list position.
                blockLayouts.put(block, layoutParams);

                // Figure out where the block begins and ends
                int blockTop    = computeTopEdge(block, layoutParams.topMargin);
                int blockBottom = computeBottomEdge(block, layoutParams.topMargin);

                // Sort by the topmost Y-coordinate
                ArrayList<Block> blocksAtThisTop = blocksByTop.get(blockTop);
                // Several blocks can share an edge value, so each key holds a list.
                if (blocksAtThisTop == null) {
                    blocksAtThisTop = new ArrayList<Block>();
                    blocksByTop.put(blockTop, blocksAtThisTop);
                }
                blocksAtThisTop.add(block);

                // Sort by the bottom Y-coordinate
                ArrayList<Block> blocksAtThisBottom = blocksByBottom.get(blockBottom);
                if (blocksAtThisBottom == null) {
                    blocksAtThisBottom = new ArrayList<Block>();
                    blocksByBottom.put(blockBottom, blocksAtThisBottom);
                }
                blocksAtThisBottom.add(block);

                if (block.index == -1){
                    currentYOffset += block.height;
                }

                // opacity is overwritten with topMargin + topOffset. In landscape this cancels the
                // initial -topOffset. The sort in the other mode reads it.
                block.opacity = layoutParams.topMargin + layoutMetrics.topOffset;
            }
        } else {
            int currentYOffset;
            if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE){
                // This mode always starts landscape at -topOffset. The snap check is made
                // after sorting, further down.
                currentYOffset = -layoutMetrics.topOffset;
            }else{
                currentYOffset = 0;
            }

            //create a list of blocks in their natural order for later sorting for layering order.
            ArrayList<Pair<Integer, Block>> offsetBlocks = new ArrayList<Pair<Integer, Block>>(blocks.size());

            // The stacking is the same as in mode 2, but layer indices are assigned only after the
            // sort below, not in list order.
            for (Block block : blocks) {
                FrameLayout.LayoutParams layoutParams = RenderUtils.createLayoutParams(block, layoutMetrics);
                layoutParams.topMargin += currentYOffset;

                if(block.index != -1){
                    layoutParams.topMargin += block.index;
                }

                offsetBlocks.add(new Pair<Integer, Block>(currentYOffset, block));

                blockLayouts.put(block, layoutParams);

                // Figure out where the block begins and ends
                int blockTop    = computeTopEdge(block, layoutParams.topMargin);
                int blockBottom = computeBottomEdge(block, layoutParams.topMargin);

                // Sort by the topmost Y-coordinate
                ArrayList<Block> blocksAtThisTop = blocksByTop.get(blockTop);
                if (blocksAtThisTop == null) {
                    blocksAtThisTop = new ArrayList<Block>();
                    blocksByTop.put(blockTop, blocksAtThisTop);
                }
                blocksAtThisTop.add(block);

                // Sort by the bottom Y-coordinate
                ArrayList<Block> blocksAtThisBottom = blocksByBottom.get(blockBottom);
                if (blocksAtThisBottom == null) {
                    blocksAtThisBottom = new ArrayList<Block>();
                    blocksByBottom.put(blockBottom, blocksAtThisBottom);
                }
                blocksAtThisBottom.add(block);

                if (block.index == -1){
                    currentYOffset += block.height;
                }

                //compute opacity
                block.opacity = layoutParams.topMargin + layoutMetrics.topOffset;
            }

            //sort the blocks by opacity without the index offset, then by left margin
            Collections.sort(offsetBlocks, new Comparator<Pair<Integer, Block>>() {
                // Descending order: blocks lower on the page come first and get smaller layer
                // indices, so blocks higher on the page end up above them in child order. On equal
                // keys the block with the larger marginLeft comes first.
                public int compare(Pair<Integer, Block> e1, Pair<Integer, Block> e2) {
                    if (e1.second.opacity - e1.second.index < e2.second.opacity - e2.second.index) {
                        return 1;
                    } else if (e1.second.opacity - e1.second.index > e2.second.opacity - e2.second.index) {
                        return -1;
                    }
                    else if (e1.second.opacity - e1.second.index <= e2.second.opacity - e2.second.index) {
                        if (e1.second.marginLeft < e2.second.marginLeft) {
                            return 1;
                        } else if (e1.second.marginLeft > e2.second.marginLeft) {
                            return -1;
                        }
                    }
                    return 0;
                }
            });

            //compute block adjustment
            if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE){
                // When the first block in sorted order has snap 1, every layout moves back
                // down by topOffset. blocksByTop, blocksByBottom and opacity were filled before
                // this step and keep their earlier values.
                if (offsetBlocks.get(0) != null && offsetBlocks.get(0).second.snap == 1){
                    for(FrameLayout.LayoutParams param: blockLayouts.values()){
                        param.topMargin += layoutMetrics.topOffset;
                    }
                }
            }

            //finally store the indexes in sorted order
            for (int i = 0; i < offsetBlocks.size(); i++) {
                blockIndices.put(offsetBlocks.get(i).second, i);
            }
        }
    }
    
    /**
     * Returns blockTopMinusMargin, or a smaller value when a clickable area's offset added to it
     * is smaller. The result is never greater than blockTopMinusMargin.
     */
    private static int computeTopEdge(Block block, int blockTopMinusMargin) {
        int blockTop = blockTopMinusMargin;
        for (AbstractBlockItem item : block.items) {
            if (ClickableAreaBlock.class.isInstance(item)) {
                int ty = ((ClickableAreaBlock) item).y + blockTopMinusMargin;
                if (blockTop > ty) blockTop = ty;
            }
        }
        
        return Math.min(blockTopMinusMargin, blockTop);
    }
    
    /**
     * The larger of the block's own bottom (top + height - both vertical margins) and the lowest
     * clickable area bottom. Example: top 100, height 300 and margins 10 and 20 give 370; an area
     * at y 350 with height 50 gives 500, so 500 is used. With no clickable areas itemBottom stays
     * 0, so the block's own bottom wins unless it is negative.
     */
    private static int computeBottomEdge(Block block, int blockTopMinusMargin) {
        int blockBottom = blockTopMinusMargin + block.height - (block.marginTop + block.marginBottom);
        int itemBottom  = 0;
        int itemHeight;
        
        for (AbstractBlockItem item : block.items) {
            if (ClickableAreaBlock.class.isInstance(item)) {
                ClickableAreaBlock clickableItem = (ClickableAreaBlock) item;
                itemHeight = blockTopMinusMargin + clickableItem.y + clickableItem.height;
                if (itemBottom < itemHeight) itemBottom = itemHeight;
            }
        }
        
        return Math.max(blockBottom, itemBottom);
    }
    
    /**
     * Returns the bottom edge of the furthest block.
     */
    public final int getMaxBottom() {
        // Returns 0 when no block was laid out.
        if (blocksByBottom == null || blocksByBottom.isEmpty())
            return 0;
        
        return blocksByBottom.lastKey();
    }
    
    
    
    
    /**
     * Attach all blocks which are visible between two offsets to the given container.
     */
    public final void attachBlocksInRange(int topOffset, int bottomOffset, ViewGroup container, int scrollDirection) {
        List<View> blockViews;
        FrameLayout.LayoutParams blockLayout;
        
        Set<Block> blocks = new HashSet<Block>();  
        // subMap is half-open: only edges in [topOffset, bottomOffset) are considered. An edge
        // equal to bottomOffset is picked up only once the range moves past it.
        if (scrollDirection > 0) {
            // We're scrolling down, so grab those blocks which come into view in the downward direction            
            for (ArrayList<Block> chunk : blocksByTop.subMap(topOffset, bottomOffset).values())
                blocks.addAll(chunk);
        } else if (scrollDirection < 0) {
            // We're scrolling up, so grab those blocks which come into view in the upward direction
            for (ArrayList<Block> chunk : blocksByBottom.subMap(topOffset, bottomOffset).values())
                blocks.addAll(chunk);
        } else {
            // We're on the move for the first time.  Get all the blocks between topOffset and
            // bottomOffset.
            for (ArrayList<Block> blocksAtTop : blocksByTop.headMap(bottomOffset).values())
                blocks.addAll(blocksAtTop);
            // A block is kept if its top is above bottomOffset, unless its bottom is above
            // topOffset. A bottom exactly at topOffset keeps the block.
            for (ArrayList<Block> blocksAtBottom : blocksByBottom.headMap(topOffset).values())
                blocks.removeAll(blocksAtBottom);
        }
        
        /* Add: Block view which is in range, but is not attached. */
        for (Block block : blocks) {
            // Every block in the edge maps has an index, so this unboxing never sees null.
            int blockIndex = blockIndices.get(block);
            
            // Attach this block if we haven't already
            if (!attachedViews.containsKey(blockIndex)) {
                // Get the stored layout parameters for this block
                blockLayout = blockLayouts.get(block);
                
                // The chosen position follows layer index: a block goes before the views of
                // higher-indexed blocks and after those of lower-indexed ones.
                if (attachedViews.isEmpty() || attachedViews.lastKey() < blockIndex) {
                    // This block lies beyond the bottommost attached block
                    blockViews = BlockViewBuilder.createBlockViews(this.context, container, block, blockLayout, density, imageLoader, layoutMetrics);
                } else if (attachedViews.firstKey() > blockIndex) {
                    // This block lies above the topmost attached block 
                    blockViews = BlockViewBuilder.createBlockViews(this.context, container, block, blockLayout, density, imageLoader, layoutMetrics, 0);
                } else {
                    // This block lies somewhere in the middle
                    
                    // Insert before the first regular view of the blocks that follow this one
                    int nextChildIndex    = findChildIndex(container, attachedViews.tailMap(blockIndex).values());
                    
                    // Failing that, insert after the first regular view of the nearest preceding block
                    int prevChildIndex    = -1;
                    if (nextChildIndex == -1) {
                        // headMap is ascending; reversing it makes findChildIndex try the nearest
                        // preceding block first.
                        ArrayList<List<View>> previous = new ArrayList<List<View>>(attachedViews.headMap(blockIndex).values());
                        Collections.reverse(previous);
                        prevChildIndex = findChildIndex(container, previous);
                        if (prevChildIndex == -1) prevChildIndex = 0;
                        else                      prevChildIndex++;
                    }
                    
                    // Only one of the two is set and the other is -1, so max picks the one that is
                    // set.
                    blockViews = BlockViewBuilder.createBlockViews(this.context, container, block, blockLayout, density, imageLoader, layoutMetrics, Math.max(nextChildIndex, prevChildIndex));
                }
                
                // Re-apply any saved view states
                for (View view : blockViews) {
                    // State returns only to a view built with the same id it had when detached.
                    SparseArray<Parcelable> viewState = savedViewStates.get(view.getId());
                    if (viewState != null) view.restoreHierarchyState(viewState);
                }
                
                attachedViews.put(blockIndex, blockViews);
            }
        }
        
        // Now run through all of the blocks and bring any clickable areas and popups to the front
        Collection<View> popupViews = null;
        // Runs over every attached block, not just the new ones, in ascending layer index. The
        // clickable areas and popups of higher-indexed blocks therefore end up on top.
        for (List<View> threadedViews : attachedViews.values()) {
            for (View view : threadedViews) {
                if (view != null && (ClickableAreaBlock.ClickableAreaView.class.isInstance(view) || InlinePopupView.class.isInstance(view))) {
                    if (popupViews == null)
                        popupViews = new ArrayList<View>();
                    
                    popupViews.add(view);
                }
            }
        }
        
        if (popupViews != null) {
            for (View view : popupViews) {
                view.bringToFront();
            }
        }
    }
    
    /**
     * Get the child index of the first view which is not a ClickableAreaView, AlvaVexVideoView or InlinePopupView,
     * or -1 if there is none.
     */
    private int findChildIndex(ViewGroup group, Collection<List<View>> blockViews) {
        // Clickable areas and popups are brought to the front after every attach, so their child
        // index does not follow block order and they cannot serve as anchors.
        int index = -1;
        for (List<View> threadedViews : blockViews) {
            for (View view : threadedViews) {
                boolean ok = (! ClickableAreaBlock.ClickableAreaView.class.isInstance(view))
                          && (! AlvaVexVideoView.class.isInstance(view))
                          && (! InlinePopupView.class.isInstance(view))
                          ;
                
                if (ok) {
                    index = group.indexOfChild(view);
                    break;
                }
            }
            
            if (index != -1) {
                return index;
            }
        }
        return index;
    }
    
    /**
     * Detaches the block views that are out of range and saves their view state.
     */
    public final void detachBlocksInRange(int top, int bottom, ViewGroup container, int scrollDirection) {
        List<View> blockViews;
        
        Set<Block> blocks = new HashSet<Block>();
        // Directions are reversed from attach: scrolling up looks at tops and scrolling down looks
        // at bottoms, both within [top, bottom).
        if (scrollDirection < 0) {
            // We're scrolling up, so grab those blocks which go out of view in the downward direction
            for (ArrayList<Block> chunk : blocksByTop.subMap(top, bottom).values())
                blocks.addAll(chunk);
        } else if (scrollDirection > 0) {
            // We're scrolling down, so grab those blocks which go out of view in the upward direction
            for (ArrayList<Block> chunk : blocksByBottom.subMap(top, bottom).values())
                blocks.addAll(chunk);
        } else {
            // We're on the move for the first time.  Detach all blocks that were not
            // between top and bottom.
            blocks.addAll(blockIndices.keySet());
            
            // Remove all blocks which have their top in the specified range.
            for (ArrayList<Block> chunk : blocksByTop.subMap(top, bottom).values())
                blocks.removeAll(chunk);
            
            // Remove all blocks which have their bottom in the specified range.
            for (ArrayList<Block> chunk : blocksByBottom.subMap(top, bottom).values())
                blocks.removeAll(chunk);
            
            // Remove all blocks which span the whole range. An empty range, as in
            // TowerScrollView.onDetachedFromWindow's (0, 0), still detaches every block.
            if (top < bottom) {
                Set<Block> spanning = new HashSet<Block>();
                for (ArrayList<Block> chunk : blocksByTop.headMap(top).values())
                    spanning.addAll(chunk);
                for (ArrayList<Block> chunk : blocksByBottom.headMap(bottom).values())
                    spanning.removeAll(chunk);
                blocks.removeAll(spanning);
            }
        }
        
        // Remove the views of the blocks which are out of range.
        for (Block block : blocks) {
            // Blocks that are not attached are skipped by the null check below, so detaching the
            // same block twice does nothing.
            int blockIndex = blockIndices.get(block);
            
            blockViews = attachedViews.remove(blockIndex);
            if (blockViews == null) continue;
            
            for (View view : blockViews) {
                int viewId = view.getId();
                
                // Views without an id keep no state. State is keyed by view id alone, so views
                // sharing an id overwrite each other's entry and the last one removed wins.
                if (viewId != View.NO_ID) {
                    // Save the state of each child view if its id specifies it
                    SparseArray<Parcelable> viewState = new SparseArray<Parcelable>();                    
                    view.saveHierarchyState(viewState);
                    // Entries are only ever replaced here, never removed.
                    savedViewStates.put(viewId, viewState);
                }
                
                container.removeView(view);
            }
        }
    }
    
    /**
     * Restores the saved view states.
     * @see View#restoreHierarchyState(android.util.SparseArray)
     */
    public final void restoreState (Parcelable state) {
        // state must be a SavedState from saveState(), otherwise this throws ClassCastException. A
        // null state or a null map leaves the current states in place.
        if (state != null) {
            SavedState saved = (SavedState) state;
            
            if (saved.viewStates != null) {
                savedViewStates = saved.viewStates;
            }
        }
    }
    
    /**
     * Saves the view states.
     * @see View#saveHierarchyState(android.util.SparseArray)
     */
    public final Parcelable saveState () {
        SavedState saved = new SavedState();
        // Shares the live map rather than a copy, so detaches after this call change it until it
        // is written to a parcel.
        saved.viewStates = savedViewStates;
        return saved;
    }
    
    
    /**
     * Implementation of the {@link Parcelable} interface.
     */
    protected static class SavedState implements Parcelable {
        SparseArray<SparseArray<Parcelable>> viewStates;
        
        public SavedState() { }
        
        /**
         * Parcel layout, shared with writeToParcel: a count, then for each entry the view id and a
         * Bundle holding the state under "view_state". Both sides must keep this order. Entries
         * whose Bundle reads back as null are dropped.
         */
        protected SavedState(Parcel in) {
            int numStates = in.readInt();
            
            viewStates = new SparseArray<SparseArray<Parcelable>>(numStates);
            
            int viewId;
            SparseArray<Parcelable> viewState;
            
            Bundle parcelBundle;
            
            for (int i = 0; i < numStates; i++) {
                viewId          = in.readInt();
                parcelBundle    = in.readBundle();
                
                if (parcelBundle == null) continue;
                
                viewState       = parcelBundle.getSparseParcelableArray("view_state");
                
                viewStates.put(viewId, viewState);
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // viewStates is non-null when this comes from saveState(), because the adapter's map
            // is never set to null.
            int numStates = viewStates.size();
            dest.writeInt(numStates);
            
            int  viewId;
            SparseArray<Parcelable> viewState;
            Bundle parcelBundle;
            
            for (int i = 0; i < numStates; i++) {
                viewId          = viewStates.keyAt(i);
                
                dest.writeInt(viewId);
                
                parcelBundle    = new Bundle();
                viewState       = viewStates.get(viewId);
                
                parcelBundle.putSparseParcelableArray("view_state", viewState);
                dest.writeBundle(parcelBundle);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("TowerScrollAdapter")
              .append(".SavedState")
              .append('{')
              .append(Integer.toHexString(System.identityHashCode(this)))
              .append('}');
            
            return sb.toString();
        }
        
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
