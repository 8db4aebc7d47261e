/*
 * Each intent is handled in turn on the IntentService's worker thread. The static load is also
 * used by AudioCacheUpdater to read a file that has no registered map. A loaded map is registered
 * with AudioCacheService before the broadcast goes out, so a receiver can then look it up by file
 * name.
 */
package com.welvilin.elvis.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads the cache file named by FILENAME into a new map, registers it with AudioCacheService and
 * broadcasts the result, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Shared with AudioCacheSaver and AudioCacheUpdater, which read and echo the same FILENAME
	 * key.
	 */
	static final String
			EXTRA_FILENAME = "com.welvilin.elvis.ringtones.extra.FILENAME",
			EXTRA_MERGE_AND_DELETE = "com.welvilin.elvis.ringtones.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads the app's private file into the map; returns LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
	 */
	static String load(Context context, String filename, AudioCacheMap map) {
		if(filename == null || filename.length() == 0) {
			return "ERROR";
		}
		// try-with-resources closes the stream on every path. A file not written yet gives
		// FILE_NOT_FOUND, which the updater treats as an empty map to fill.
		try(InputStream in = context.openFileInput(filename)) {
			map.read(in);
			return "LOADED";
		}
		catch(FileNotFoundException e) {
			return "FILE_NOT_FOUND";
		}
		catch(InterruptedIOException e) {
			// InterruptedIOException extends IOException, so it has to be caught first to be told
			// apart.
			return "CANCELLED";
		}
		catch(IOException e) {
			e.printStackTrace();
			return "ERROR";
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The map is fresh each time and is registered only on LOADED, so a read that fails
		// halfway is dropped.
		final AudioCacheMap map = new AudioCacheMap(null);
		final String result = load(this, filename, map);
		if("LOADED".equals(result)) {
			AudioCacheService.putCacheMap(filename, map);
		}
		final Intent broadcast = new Intent("com.welvilin.elvis.ringtones.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
