package com.alvavex.svenbenny.mibkit.utils;

/**
 * Which layout set the parser and the clickable areas work with: 0 the main one, 1 the alternate.
 */
public final class IndexHolder {

	private static final IndexHolder INSTANCE = new IndexHolder();

	public int index = 0;

	public static IndexHolder getInstance() {
		return INSTANCE;
	}
}
