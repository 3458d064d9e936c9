package com.cyveren.lib.util;

import com.cyveren.lib.net.ImageCacheProtocol;

/**
 * String helpers.
 */
public class Tools {

	/**
	 * True for null or "" only; whitespace and the text "null" are not empty.
	 */
	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 text, the same digest the image cache names its files by.
	 */
	public static String MD5encode(String str) {
		// Delegating keeps this digest and the cache's file names from drifting apart.
		return ImageCacheProtocol.encode(str);
	}
}
