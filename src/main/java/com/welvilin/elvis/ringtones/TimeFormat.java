package com.welvilin.elvis.ringtones;

// SKELETON: issue 5.
public final class TimeFormat {
	public static String format(long millis) { return ""; }
}
