package com.welvilin.elvis.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache file that is no longer the current one (action
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH), saves that file and broadcasts SAVED,
 * CANCELLED or ERROR with KEY, PATH and the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String
			ACTION_SET_DOWNLOADED = "com.welvilin.elvis.ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
			EXTRA_AUDIO_CACHE_FILENAME = "com.welvilin.elvis.ringtones.extra.AUDIO_CACHE_FILENAME",
			EXTRA_KEY = "com.welvilin.elvis.ringtones.extra.KEY",
			EXTRA_PATH = "com.welvilin.elvis.ringtones.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
		// Called before any check, for the same reason as in the saver: it was started with
		// startForegroundService.
		if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(EXTRA_KEY);
		final String path = intent.getStringExtra(EXTRA_PATH);
		String result = "ERROR";
		// Any missing extra skips the update and the result stays ERROR.
		if(filename != null && filename.length() > 0 && key != null && path != null) {
			// The map still registered for the file is updated in place, so a save of it that is
			// running or follows keeps the download; otherwise the file is read.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if(map == null) {
				map = new AudioCacheMap(null);
				// This map is not registered, so only the save below holds the change.
				result = AudioCacheLoader.load(this, filename, map);
			}
			else {
				result = "LOADED";
			}
			// A missing file starts a new cache with just this download; CANCELLED and ERROR leave
			// the file untouched.
			if("LOADED".equals(result) || "FILE_NOT_FOUND".equals(result)) {
				// Flag, status and a non-empty name together make isReady true for the key.
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				// Only the name is kept, as names are stored relative to the cache directory.
				map.setPath(key, new File(path).getName());
				result = AudioCacheSaver.save(this, filename, map);
			}
		}
		// All request extras are echoed, so a receiver can match the broadcast with its request.
		final Intent broadcast = new Intent("com.welvilin.elvis.ringtones.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent.getExtras() != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra(EXTRA_KEY, key);
		broadcast.putExtra(EXTRA_PATH, path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
