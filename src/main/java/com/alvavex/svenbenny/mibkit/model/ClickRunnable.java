/*
 * Deferred action that opens a ClickableAreaBlock's area. It captures the block, its view and a
 * fallback context when built, so it can be posted and run later.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;

final class ClickRunnable implements Runnable {
    private final ClickableAreaBlock block;
    private final ClickableAreaBlock.ClickableAreaView viewBlock;
    private final Context context;

    /**
     * Nothing is checked for null here; a null block or view fails only when run executes.
     */
    ClickRunnable(final ClickableAreaBlock block, final ClickableAreaBlock.ClickableAreaView viewBlock, final Context context) {
        this.block = block;
        this.viewBlock = viewBlock;
        this.context = context;
    }

    /**
     * Opens the area with the view's context, falling back to the given context.
     */
    @Override
    public final void run() {
        ClickableAreaBlock block = this.block;
        ClickableAreaBlock.ClickableAreaView view = this.viewBlock;
        Context context = this.context;
        if (view.getViewContext() != null) {
            block.openArea(view.getViewContext());
        } else {
            block.openArea(context);
        }
    }
}
