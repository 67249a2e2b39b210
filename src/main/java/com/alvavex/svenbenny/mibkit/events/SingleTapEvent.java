package com.alvavex.svenbenny.mibkit.events;

/**
 * A single tap on a block.
 */
public class SingleTapEvent {
}
