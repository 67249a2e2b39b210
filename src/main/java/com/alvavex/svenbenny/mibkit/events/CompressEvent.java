package com.alvavex.svenbenny.mibkit.events;

/**
 * Progress of a Compressor run: its start, each child written and its end with the result.
 */
public class CompressEvent {

	public String mSourceDir = null;
	public String mMIBPath = null;
	public boolean isStarted = false;
	public boolean isDone = false;
	public boolean result = false;
	public long mProcessedBytes = 0;
	public int mNumOfEntries = 0;
	public int mProgress = 0;
}
