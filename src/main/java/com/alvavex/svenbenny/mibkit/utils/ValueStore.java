package com.alvavex.svenbenny.mibkit.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Download ids of running issue downloads by issue URL, and a version flag for the library.
 */
public final class ValueStore {

	private static final ValueStore INSTANCE = new ValueStore();

	public Map<String, Integer> values = new HashMap<String, Integer>();
	public int version = 0;

	public static ValueStore getInstance() {
		return INSTANCE;
	}

	public void putValue(String key, int value) {
		values.put(key, value);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
