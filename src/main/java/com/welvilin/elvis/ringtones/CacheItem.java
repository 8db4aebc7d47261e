package com.welvilin.elvis.ringtones;

// SKELETON: issue 6.
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }
	public Status status = Status.NONE;
	public boolean cached;
	public String fileName;
	public int progress;
	public static CacheItem empty() { return new CacheItem(); }
}
