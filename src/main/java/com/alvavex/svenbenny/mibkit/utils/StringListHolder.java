/*
 * A single process-wide instance exposing one mutable ArrayList that callers add to and remove
 * from directly.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The issue URLs whose downloads are running.
 */
public final class StringListHolder {

	private static final StringListHolder INSTANCE = new StringListHolder();

	public List<String> items = new ArrayList<String>();

	public static StringListHolder getInstance() {
		return INSTANCE;
	}
}
