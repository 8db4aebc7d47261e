/*
 * Runs on IntentService's worker thread, one intent at a time. It reads an AudioItem, an optional
 * asset folder and a RingtoneManager type from the extras, and derives the target folder and the
 * label used in error messages from the type. The item is streamed into a file named after the
 * last segment of its uri and registered with MediaStore, and the new content uri becomes the
 * system default for that type. Results go out through LocalBroadcastManager, so only receivers in
 * this app's process get them.
 */
package com.welvilin.elvis.ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset under the playlist folder, or a remote uri) into the public
 * Ringtones, Notifications or Alarms folder, adds it to the media store as that kind of sound
 * and makes it the default of its type. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.welvilin.elvis.ringtones.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.welvilin.elvis.ringtones.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.welvilin.elvis.ringtones.SetRingtoneService.RINGTONE_TYPE";
	private static final String EXTRA_MESSAGE = "com.welvilin.elvis.ringtones.SetRingtoneService.MESSAGE";

	private static final String BROADCAST_RINGTONE_SET = "com.welvilin.elvis.ringtones.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.welvilin.elvis.ringtones.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = (intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null);
		if (item == null || item.uri == null) {
			broadcastError(getString(R.string.error_invalid_parameters));
			return;
		}

		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type, or any value other than notification or alarm, is handled as a ringtone
		// below.
		final int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		final String directoryName;
		final int label;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			directoryName = Environment.DIRECTORY_NOTIFICATIONS;
			label = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			directoryName = Environment.DIRECTORY_ALARMS;
			label = R.string.alarm_sound;
			break;

		default:
			directoryName = Environment.DIRECTORY_RINGTONES;
			label = R.string.ringtone;
			break;
		}

		// E.g. a uri ending in tones/bell.mp3 gives bell.mp3; a file of that name already in the
		// folder is overwritten.
		final String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0) {
			broadcastError(getString(R.string.unable_to_determine_filename));
			return;
		}

		try {
			final File directory = Environment.getExternalStoragePublicDirectory(directoryName);
			// The mkdirs result is ignored; an unusable folder surfaces as an IOException when the
			// file is opened.
			directory.mkdirs();
			final File file = new File(directory, fileName);

			final InputStream in;
			// Asset items are opened relative to the playlist folder when one is given; other uris
			// are fetched with URL.openStream.
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			}
			else {
				in = new URL(item.uri).openStream();
			}

			// Nested finally blocks close the output before the input, and close the input even
			// when the output file cannot be created.
			try {
				final OutputStream out = new FileOutputStream(file);
				try {
					final byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}

			final String path = file.getAbsolutePath();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			// A missing or empty title falls back to the file name.
			values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0 ? item.title : fileName));
			// Guessed from the extension, and null for an extension it does not know.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
			// Each flag is true only for its own type; IS_MUSIC is cleared so the entry is marked
			// as a sound, not as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// A file copied before has its old entry replaced
			final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			final Uri ringtoneUri = getContentResolver().insert(contentUri, values);
			// A null uri means the provider did not add the row; the copied file stays on disk.
			if (ringtoneUri == null) {
				broadcastError(getString(R.string.unable_to_set_sound, getString(label)));
				return;
			}

			// Writing the system default needs the write-settings permission; a refusal surfaces
			// as a SecurityException and is caught below.
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);

			final Intent broadcastIntent = new Intent(BROADCAST_RINGTONE_SET);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		}
		catch (IOException | SecurityException e) {
			// Copy failures and permission refusals both get the same label-based message.
			e.printStackTrace();
			broadcastError(getString(R.string.unable_to_set_sound, getString(label)));
		}
	}

	/**
	 * Same category as the success broadcast; the message travels in EXTRA_MESSAGE.
	 */
	private void broadcastError(final String message) {
		final Intent broadcastIntent = new Intent(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
