/*
 * Visitor run over every item of a vertical on deselection. Through the fragment's shared player,
 * it pauses each media item that has displayMode 3 and does not auto-play.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;

final class VerticalPauseListener implements Vertical.ItemVisitor {
    final VerticalFragment fragment;

    VerticalPauseListener(VerticalFragment fragment) { this.fragment = fragment; }

    @Override
    public void accept(AbstractBlockItem item) {
        if(!MediaBlock.class.isInstance(item)) {
            return;
        }

        MediaBlock mediaBlock = (MediaBlock)item;
        // Other media items and non-media items are left untouched by this visitor.
        if(mediaBlock.displayMode == 3 && !mediaBlock.autoPlay) {
            VerticalActionHandler.handleMediaAction(
                    this.fragment.getActivity(), this.fragment.getView(),
                    this.fragment.mediaPlaybackManager, mediaBlock, "pause",
                    this.fragment.vertical.id, this.fragment.issueGuid);
        }
    }
}
