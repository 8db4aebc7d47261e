package com.welvilin.elvis.ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to that file and broadcasts SAVED, CANCELLED or
 * ERROR with FILENAME. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver and the updater, on the channel AudioCacheService
	 * creates.
	 */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_audio_cache))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Writes the map to the app's private file; returns SAVED, CANCELLED or ERROR.
	 */
	static String save(Context context, String filename, AudioCacheMap map) {
		// getCacheMap can give null; then nothing is written and the file keeps its old contents.
		if(filename == null || filename.length() == 0 || map == null) {
			return "ERROR";
		}
		// MODE_PRIVATE truncates the file first, so a write that stops part way leaves a short
		// file, which the loader reports as ERROR.
		try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.write(out);
			return "SAVED";
		}
		catch(InterruptedIOException e) {
			return "CANCELLED";
		}
		catch(IOException e) {
			e.printStackTrace();
			return "ERROR";
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Comes first, even for a null intent: a service started with startForegroundService must
		// call startForeground within a few seconds.
		startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
		if(intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		// Saves the map registered under the name when this runs, not when the request was made.
		final String result = save(this, filename, AudioCacheService.getCacheMap(filename));
		final Intent broadcast = new Intent("com.welvilin.elvis.ringtones.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
