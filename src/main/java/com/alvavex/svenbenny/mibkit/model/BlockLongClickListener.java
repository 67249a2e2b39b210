/*
 * Shared stateless listener that forwards every long press to ClickableAreaBlock.onLongPress.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.view.View;

final class BlockLongClickListener implements View.OnLongClickListener {
    static final View.OnLongClickListener INSTANCE = new BlockLongClickListener();

    private BlockLongClickListener() {
    }

    @Override
    public final boolean onLongClick(final View view) {
        // Its result tells Android whether the press was consumed.
        return ClickableAreaBlock.onLongPress();
    }
}
