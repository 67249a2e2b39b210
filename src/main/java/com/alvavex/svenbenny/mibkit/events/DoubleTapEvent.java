package com.alvavex.svenbenny.mibkit.events;

/**
 * A double tap on the vertical at mPosition.
 */
public class DoubleTapEvent {

	public int mPosition = -1;
}
