package com.alvavex.svenbenny.mibkit.events;

/**
 * A long press on a block.
 */
public class LongPressEvent {
}
