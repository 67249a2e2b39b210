package com.alvavex.svenbenny.mibkit.utils;

import java.util.UUID;

/**
 * Keys for blocks that come without an id.
 */
public final class RandomText {

	public static String randomString() {
		return UUID.randomUUID().toString();
	}
}
