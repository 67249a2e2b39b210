package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

/**
 * Starts the image sequence of the block once its start delay has passed.
 */
public class ImageSequenceDelayStartEvent {

	private final ImageSequenceBlock imageSequenceBlock;

	public ImageSequenceDelayStartEvent(ImageSequenceBlock imageSequenceBlock) {
		this.imageSequenceBlock = imageSequenceBlock;
	}

	public ImageSequenceBlock getImageSequenceBlock() {
		return imageSequenceBlock;
	}
}
