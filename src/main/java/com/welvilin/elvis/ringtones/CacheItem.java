package com.welvilin.elvis.ringtones;

/**
 * One entry of an AudioCacheMap: the download state of a url, whether its file is downloaded
 * (cached), the file's name under the cache directory and the kept playback progress.
 */
public class CacheItem {
	/**
	 * The names are written to the cache file; renaming or removing one makes old files fail to
	 * load.
	 */
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	public Status status = Status.NONE;
	public boolean cached;
	public String fileName;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
