package com.welvilin.elvis.ringtones;

/**
 * Holds static helpers only, so it has a private constructor.
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	// Null-safe equals: two nulls are equal
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
