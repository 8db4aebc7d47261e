package com.welvilin.elvis.ringtones;

// SKELETON: issue 6.
public final class NetworkCheck {
	public static boolean isAvailable() { return false; }
	public static boolean isConnected() { return false; }
}
