/*
 * Covers setting a bundled track as the ringtone, notification sound or alarm sound from a row's
 * context menu, and two ways that can fail. A content provider registered under the media store
 * authority records each insert, so the test can follow the default sound URI back to its row and
 * check the file path and flag. A click in the menu starts the set-ringtone service, which the
 * host then delivers. The service's result comes back as a local broadcast, recorded by the
 * receiver set up before each test. Without mounted storage the screen shows a toast and starts no
 * service; for a missing track the service broadcasts an error and inserts no row.
 */
package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * JUnit creates a new instance for each test method, so every test gets its own host and
	 * broadcast list.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost(app);
	private final List<Intent> broadcasts = new ArrayList<>();
	private MediaProvider media;
	private BroadcastReceiver receiver;

	/** Plays the media store: keeps each inserted row under its id. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Row i is answered with id i + 1, so the test reads a row back at index id - 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The id is taken after the add, so ids start at 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * The remaining operations do nothing: they report 0 rows or return null.
		 */
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		// Creates the provider and registers it under MediaStore.AUTHORITY, so the app's inserts
		// into media store URIs reach it.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		final IntentFilter filter = new IntentFilter("com.welvilin.elvis.ringtones.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.welvilin.elvis.ringtones.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Granted in every test, so the test without storage fails because storage is not mounted.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Binds, sets up the screen and then delivers what it started while opening, so later counts
	 * of delivered services see only new starts.
	 */
	static Audio502364 startScreen(AppHost host) throws Exception {
		host.bindAppServices();
		final Audio502364 activity = Robolectric.buildActivity(Audio502364.class).setup().get();
		host.deliverStartedServices();
		return activity;
	}

	/** Long-presses the track's row and clicks the item of that label in the context menu it opens. */
	static void chooseFromRowMenu(Audio502364 activity, int trackIndex, int label) {
		// performLongClick returns true only when a listener handles it; the row is found by its
		// child position, so it must already be laid out.
		assertTrue(activity.recyclerView.getChildAt(trackIndex).performLongClick());
		// The latest dialog shown is taken as the menu that the long press opened.
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		final ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by their label text, so the test does not rest on their order in
			// the menu.
			if (activity.getString(label).equals(items.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// Reached only when no menu item has the label's text.
		throw new AssertionError("no menu item " + activity.getString(label));
	}

	@Test
	public void contextMenuSetsRingtoneNotificationAndAlarm() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Audio502364 activity = startScreen(host);
		// Each case gives the menu label, the row, the RingtoneManager type, the public folder,
		// the name of the copied file and the media store flag column; rows 0, 1 and 2 hold the
		// low, middle and high tones.
		final Object[][] cases = {
				{ R.string.audio_context_menu_ringtone, 0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "low_tone.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE },
				{ R.string.audio_context_menu_notification_sound, 1, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "middle_tone.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
				{ R.string.audio_context_menu_alarm_sound, 2, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "high_tone.wav", MediaStore.Audio.AudioColumns.IS_ALARM } };
		for (Object[] c : cases) {
			broadcasts.clear();
			chooseFromRowMenu(activity, (Integer) c[1], (Integer) c[0]);
			// Exactly one service start follows each click.
			assertEquals(1, host.deliverStartedServices());

			final File file = new File(Environment.getExternalStoragePublicDirectory((String) c[3]), (String) c[4]);
			// The copy has the same length as the bundled asset.
			assertEquals(app.getAssets().openFd("Audio502364/" + c[4]).getLength(), file.length());

			// The default sound URI ends in the row's id; the provider gave id = rows.size(), so
			// id - 1 finds the row.
			final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, (Integer) c[2]);
			final ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			// The flag column for the chosen type is set to true.
			assertTrue(row.getAsBoolean((String) c[5]));
			assertEquals("com.welvilin.elvis.ringtones.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
		}
	}

	@Test
	public void withoutExternalStorageNothingIsSet() throws Exception {
		chooseFromRowMenu(startScreen(host), 0, R.string.audio_context_menu_ringtone);
		// Storage state is left unset here, so the screen refuses with a toast that names the kind
		// of sound.
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		assertEquals(0, host.deliverStartedServices());
		// The default ringtone setting stays empty.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aTrackThatCannotBeCopiedBroadcastsAnError() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built by hand rather than through the screen, for an item that is absent from the
		// bundled folder.
		final Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.welvilin.elvis.ringtones.SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.Type.FILE));
		intent.putExtra("com.welvilin.elvis.ringtones.SetRingtoneService.AUDIO_FOLDER", "Audio502364");
		intent.putExtra("com.welvilin.elvis.ringtones.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		host.deliver(intent);
		// Runs the work posted to the main looper, so the error broadcast has arrived before the
		// asserts.
		AppHost.idleMain();

		assertEquals("com.welvilin.elvis.ringtones.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
		// The message names the alarm sound, matching the RINGTONE_TYPE extra sent.
		assertEquals(app.getString(R.string.unable_to_set_sound, app.getString(R.string.alarm_sound)),
				broadcasts.get(0).getStringExtra("com.welvilin.elvis.ringtones.SetRingtoneService.MESSAGE"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// A failed copy inserts no media row.
		assertTrue(media.rows.isEmpty());
	}
}
