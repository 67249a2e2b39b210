package com.alvavex.svenbenny.mibkit.events;

/**
 * Progress of a Decompressor run: its start, each entry extracted and its end with the result.
 * Subclasses let one screen listen to its own runs only (Decompressor.setEventClass).
 */
public class DecompressEvent {

	public String mMIBPath = null;
	public String mDecompressPath = null;
	public String mSourceType = null;
	public boolean isStarted = false;
	public boolean isDone = false;
	public boolean result = false;
	public int mNumOfEntries = 0;
	public int mProgress = 0;
}
