package com.welvilin.elvis.ringtones;

public final class ObjectUtils {
	public static boolean equal(Object a, Object b) { return false; } // SKELETON
}
