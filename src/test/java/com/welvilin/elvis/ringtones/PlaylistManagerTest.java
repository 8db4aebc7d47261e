/*
 * Drives the playlist manager service with load, expand, save and cancel intents and checks three
 * results each time: the status it stores (read back by readStatus), the broadcast actions it
 * sends and the playlist it holds as current. setUp clears that static current playlist and
 * records every broadcast. Because send clears the record before each request, a test sees only
 * the broadcasts of its last request. Expanding builds the three bundled tracks from resource
 * arrays and saves them. A later load reads them back as fresh, or as stale under a 5 ms limit.
 */
package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager driven by the intents Audio502364 sends it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names carry the screen's class in their prefix, while the extras use
	 * the manager's own prefix.
	 */
	private static final String ACTION = "com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.action.";
	private static final String BROADCAST = "com.welvilin.elvis.ringtones.Audio502364.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.welvilin.elvis.ringtones.PlaylistManager.extra.";
	private static final String FILENAME = "Audio502364_playlist.json";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;

	private Application app;
	private AppHost host;
	/**
	 * Filled by the receiver registered before each test and emptied by send.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		host = new AppHost(app);
		// The current playlist is static, so without this reset a playlist from an earlier test
		// could still be current.
		Audio502364_PlaylistManager.setCurrentPlaylist(null);
		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent intent(String action) {
		final Intent intent = new Intent(ACTION + action, null, app, Audio502364_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		return intent;
	}

	// As Audio502364.loadPlaylist sends it
	private Intent load(long maxAge) {
		// A saved playlist older than this many milliseconds comes back as stale, as the last load
		// below shows with a 5 ms limit after a 20 ms sleep.
		return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	// As Audio502364.expandPlaylist sends it, with the empty builder playlist as the current one
	private Intent expand() {
		final Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio502364/playlist_941117_671848_502364";
		builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		Audio502364_PlaylistManager.setCurrentPlaylist(builder.build());
		// Four parallel string arrays give one entry per track; SAVE_AFTER_EXPANDING is what
		// brings PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio502364_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio502364_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio502364_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio502364_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void send(Intent intent) throws Exception {
		// Clearing first drops the broadcasts of earlier requests, so actions() shows only those
		// of this one.
		received.clear();
		app.startService(intent);
		host.deliverStartedServices();
	}

	private List<String> actions() {
		final List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			// Strips the shared prefix, so PLAYLIST_LOADED stands for the full action name.
			actions.add(intent.getAction().substring(BROADCAST.length()));
		}
		return actions;
	}

	private PlaylistStatus status() {
		return Audio502364_PlaylistManager.readStatus(app);
	}

	@Test
	public void loadOfMissingFileIsNotFound() throws Exception {
		// With no file saved yet, NOT_FOUND shows in both the stored status and the broadcast's
		// STATUS extra, and no playlist becomes current.
		send(load(DAY));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
		assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio502364_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandSavesAndLaterLoadsFreshOrStale() throws Exception {
		send(expand());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		assertEquals(PlaylistStatus.SAVED, status());
		final Playlist expanded = Audio502364_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio502364/playlist_941117_671848_502364", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Audio502364", expanded.folder);
		assertEquals(3, expanded.size());
		// Index 1 is the middle one of the three tracks.
		assertEquals("middle_tone.wav", expanded.getItem(1).uri);
		assertEquals("Middle Tone", expanded.getItem(1).title);
		assertEquals("A clear 660 Hz tone", expanded.getItem(1).description);
		assertEquals(false, expanded.getItem(1).type.isStream());
		// The bundled track opens from the playlist's assets folder
		app.getAssets().open(expanded.folder + "/" + expanded.getItem(1).uri).close();

		// Cleared, so the load below can only get its playlist from the saved file.
		Audio502364_PlaylistManager.setCurrentPlaylist(null);
		send(load(DAY));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
		final Playlist loaded = Audio502364_PlaylistManager.getCurrentPlaylist();
		assertNotNull(loaded);
		// The item lists are compared by equals, and isSame is checked as well.
		assertEquals(expanded.items, loaded.items);
		assertEquals(true, loaded.isSame(expanded));
		assertEquals("Audio502364", loaded.folder);

		// The 20 ms sleep makes the saved file older than the 5 ms limit, so the load reports
		// STALE and broadcasts NOT_LOADED.
		Thread.sleep(20);
		send(load(5));
		assertEquals(PlaylistStatus.STALE, status());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
	}

	@Test
	public void expandHandsExpandedListToWaitingPlayer() throws Exception {
		// A play request for the playlist before it is there leaves the player waiting for it
		host.deliver(new Intent("com.welvilin.elvis.ringtones.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.welvilin.elvis.ringtones.extra.TRACK_INDEX", 1)
				.putExtra("com.welvilin.elvis.ringtones.extra.PLAYLIST_ID", "Audio502364/playlist_941117_671848_502364"));
		send(expand());
		// The waiting player now holds the three expanded tracks and keeps track index 1 from its
		// earlier request as current.
		final Playlist playing = host.service(AudioService.class).getPlaylist();
		assertEquals(3, playing.size());
		assertEquals(1, playing.getCurrentIndex());
	}

	@Test
	public void saveWithoutPlaylistIsError() throws Exception {
		// No playlist is current after setUp, so save has nothing to write and reports
		// ERROR_SAVING.
		send(intent("SAVE"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelBeforeLoadOrExpand() throws Exception {
		// The cancel arrives while the load waits in the manager's queue
		final Audio502364_PlaylistManager manager = host.service(Audio502364_PlaylistManager.class);
		// The load goes to the manager directly with start id 100, and received is cleared
		// afterwards, so only what follows the cancel is checked.
		manager.onStartCommand(load(DAY), 0, 100);
		received.clear();
		host.deliver(intent("CANCEL"));
		// Runs the work posted to the main looper, so the manager's answer has arrived before the
		// asserts.
		AppHost.idleMain();
		// A cancel during a load gives CANCELLED_LOADING; during an expand it gives
		// CANCELLED_EXPANDING, each with one ERROR broadcast.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals(Arrays.asList("ERROR"), actions());

		// A new start id, 200, for the second round; expand() also resets the current playlist.
		host.service(Audio502364_PlaylistManager.class).onStartCommand(expand(), 0, 200);
		received.clear();
		host.deliver(intent("CANCEL"));
		AppHost.idleMain();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
	}
}
