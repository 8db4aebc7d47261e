package com.welvilin.elvis.ringtones;

// SKELETON: issue 7.
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();
	public int serverStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	public static StreamMetadata empty() { return EMPTY; }
	public String getSongTitle() { return ""; }
}
