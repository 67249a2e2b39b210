/*
 * Runnable that starts autoplay on the ImageSequenceView it holds; used for delayed autoplay
 * starts.
 */
package com.alvavex.svenbenny.mibkit.views;

final class AutoplayTask implements Runnable {
    final ImageSequenceView imageSequenceView;

    AutoplayTask(ImageSequenceView sequenceView) {
        imageSequenceView = sequenceView;
    }

    @Override
    public final void run() {
        imageSequenceView.startAutoplay();
    }
}
