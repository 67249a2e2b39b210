/*
 * Visitor over a vertical's block items that stops media: for a MediaBlock it finds the video view
 * whose id is the positive hash of the block's resource name, pauses it if it is playing, and in
 * one display mode also sends a "pause" media action.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

final class BlockItemListener implements Vertical.ItemVisitor {
    private final VerticalFragment host;

    @Override
    public final void accept(final AbstractBlockItem item) {
        VerticalFragment fragment = this.host;
        if (MediaBlock.class.isInstance(item)) {
            MediaBlock block = (MediaBlock) item;

            AlvaVexVideoView media = (AlvaVexVideoView) fragment.getView().findViewById(RenderUtils.positiveHash(block.resourceName));
            if (media != null && media.isPlaying())
                media.pause();
            // Display mode 3 blocks without autoplay also get the "pause" action, with the host's
            // playback manager, vertical id and issue guid.
            if (block.displayMode == 3 && !block.autoPlay) {

                VerticalActionHandler.handleMediaAction(fragment.getActivity(), fragment.getView(), fragment.mediaPlaybackManager, block, "pause", fragment.vertical.id, fragment.issueGuid);
            }
        }
    }

    BlockItemListener(VerticalFragment host) {
        this.host = host;
    }
}
