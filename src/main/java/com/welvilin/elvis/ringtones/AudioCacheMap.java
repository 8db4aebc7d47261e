package com.welvilin.elvis.ringtones;

// SKELETON: issue 6 writes the real class.
public class AudioCacheMap {
	public interface MapDeleteListener { void onDeleted(String key, String path, boolean deleted); }

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	public AudioCacheApi.StatusListener statusListener;
	public MapDeleteListener deleteListener;

	public AudioCacheMap(MapDeleteListener deleteListener) { this.deleteListener = deleteListener; }

	public boolean hasItem(String url) { return false; }
	public CacheItem getItem(String url) { return CacheItem.empty(); }
	public CacheItem.Status getStatus(String url) { return CacheItem.Status.NONE; }
	public void setStatus(String url, CacheItem.Status status) { }
	public void setFlag(String url, boolean flag) { }
	public boolean isReady(String url) { return false; }
	public void setProgress(String url, int progress) { }
	public void setPath(String url, String path) { }
	public String createPath(String url) { return ""; }
	public String getFilePath(String url) { return ""; }
	public String getDirectory() { return ""; }
	public void merge(AudioCacheMap other) { }
}
