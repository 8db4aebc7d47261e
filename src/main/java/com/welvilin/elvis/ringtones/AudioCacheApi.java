/*
 * Declares the cache operations by url: reading an item, setting its status and flag, starting
 * downloads and deleting cached files, with a listener for status changes.
 */
package com.welvilin.elvis.ringtones;

import android.app.PendingIntent;

public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	CacheItem getItem(String url);

	boolean hasItem(String url);

	void setStatus(String key, CacheItem.Status status);

	void setFlag(String key, boolean flag);

	boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

	boolean downloadFile(String fromUrl);

	boolean deleteCachedFile(String url);
}
