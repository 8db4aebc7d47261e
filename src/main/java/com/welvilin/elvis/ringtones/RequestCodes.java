package com.welvilin.elvis.ringtones;

// SKELETON: issue 5.
public final class RequestCodes {
	public static int next() { return 0; }
}
