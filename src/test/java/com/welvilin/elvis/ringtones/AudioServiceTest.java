/*
 * Tests AudioService's playback with the three tone assets registered in ShadowMediaPlayer at 1500
 * ms of duration and 10 ms of preparation. A receiver turns each local broadcast into a string
 * such as "STATE_CHANGED Playing", and events() returns and clears them. send() delivers one
 * action with a track index through AppHost and runs the main looper; play() advances the main
 * looper's clock so the player's time passes. Tests set a playlist built from resources, then
 * check event order, player state, positions, track ends under each repeat mode, errors, and a
 * playlist loaded from a stored file.
 */
package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.welvilin.elvis.ringtones.";
	/**
	 * media[i] belongs to FILES[i]; a test schedules an error on media[0] to hit Low Tone.
	 */
	private static final String[] FILES = { "low_tone.wav", "middle_tone.wav", "high_tone.wav" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost(app);
	private final List<String> events = new ArrayList<>();
	private final ShadowMediaPlayer.MediaInfo[] media = new ShadowMediaPlayer.MediaInfo[3];
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		// An asset's data source is named by its offset in the resource APK, where aapt stores it
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int i = 0; i < FILES.length; i++) {
			final AssetFileDescriptor asset = app.getAssets().openFd("Audio502364/" + FILES[i]);
			// 1500 ms of duration and 10 ms of preparation, which is why most tests run play(10)
			// after a PLAY.
			media[i] = new ShadowMediaPlayer.MediaInfo(1500, 10);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), media[i]);
			// The info stays registered under the data source after the descriptor closes.
			asset.close();
		}

		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The action's suffix, then the values of those extras present, in this fixed
				// order, for example "POSITION_CHANGED 300".
				String event = intent.getAction().substring((PREFIX + "broadcast.").length());
				for (String extra : new String[] { "STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE" }) {
					if (intent.hasExtra(PREFIX + "extra." + extra)) {
						event += " " + intent.getExtras().get(PREFIX + "extra." + extra);
					}
				}
				events.add(event);
			}
		}, filter);

		// Bound with no actions, so only the plain intent to the class finds the binder.
		host.bind(AudioService.class);
		service = host.service(AudioService.class);
		playlist = buildPlaylist();
	}

	private Playlist buildPlaylist() {
		final Resources res = app.getResources();
		final Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio502364/playlist_941117_671848_502364";
		// Four parallel arrays: files, titles, descriptions and types of the same tracks.
		return builder.setTracks(res.getStringArray(R.array.Audio502364_track_files), res.getStringArray(R.array.Audio502364_track_titles),
				res.getStringArray(R.array.Audio502364_track_descriptions), res.getStringArray(R.array.Audio502364_track_types)).build();
	}

	private void send(final String action, final int trackIndex) throws Exception {
		// Actions that need no track pass -1.
		host.deliver(new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex));
		AppHost.idleMain();
	}

	private static void play(final long ms) {
		// Moves the main looper's clock forward by ms and runs what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The events since the last call. */
	private String events() {
		final String joined = String.join(", ", events);
		events.clear();
		return joined;
	}

	@Test
	public void playOfAnIndexPreparesThenPlaysAndShowsItsTitle() throws Exception {
		service.setPlaylist(playlist);
		send("PLAY", 1);
		play(10);

		// Preparing comes first; Playing follows once the 10 ms preparation has passed.
		assertEquals("TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Middle Tone, STATE_CHANGED Preparing, STATE_CHANGED Playing", events());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, playlist.playerState);
		assertEquals(1500, service.getDuration());
	}

	@Test
	public void pauseThenPlayResumesWhereItPausedOrWasSought() throws Exception {
		service.setPlaylist(playlist);
		send("PLAY", 0);
		// Of 510 ms, 10 go to preparation, so the pause lands at 500; the 400 ms paused add
		// nothing.
		play(510);
		send("PAUSE", -1);
		play(400);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(500, service.getCurrentPosition());

		service.seekTo(700);
		AppHost.idleMain();
		events();
		send("PLAY", 0);
		play(100);
		assertEquals("STATE_CHANGED Playing", events());
		// Sought to 700, then 100 ms of play gives 800.
		assertEquals(800, service.getCurrentPosition());

		// Another track while paused starts from its start
		send("PAUSE", -1);
		service.seekTo(300);
		AppHost.idleMain();
		assertEquals("STATE_CHANGED Paused, POSITION_CHANGED 300", events());
		send("PLAY", 1);
		play(10);
		assertEquals("Middle Tone", service.getNowPlayingText());
		// The new track starts at 0, not at the 300 sought on the old one.
		assertEquals(0, service.getCurrentPosition());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() throws Exception {
		service.setPlaylist(playlist);
		send("PLAY", 1);
		// Middle Tone prepares for 10 ms and plays 1500, ending at 1510; the next track prepares
		// within the 1600.
		play(1600);
		assertEquals("High Tone", service.getNowPlayingText());
		events();

		// At the last track's end: OFF stops
		play(1600);
		assertEquals("STATE_CHANGED Stopped", events());
		// A stopped player reports -1 as its position.
		assertEquals(-1, service.getCurrentPosition());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 2);
		play(1600);
		assertEquals(2, playlist.getCurrentIndex());
		// ONE_TRACK replays index 2, so High Tone prepares and plays again.
		assertTrue(events().endsWith("NOW_PLAYING_TEXT_CHANGED High Tone, STATE_CHANGED Preparing, STATE_CHANGED Playing"));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The replay ends within this time, and ALL_TRACKS wraps from the last index to 0.
		play(1600);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Low Tone, STATE_CHANGED Preparing, STATE_CHANGED Playing", events());
	}

	@Test
	public void nextPreviousAndStop() throws Exception {
		service.setPlaylist(playlist);
		// With no current track, NEXT picks the first.
		send("NEXT", -1);
		play(10);
		assertEquals("Low Tone", service.getNowPlayingText());
		// PREVIOUS from index 0 goes to the last track.
		send("PREVIOUS", -1);
		play(10);
		assertEquals("High Tone", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		send("STOP", -1);
		// The state is checked right after delivery, with no further looper run.
		assertEquals(AudioService.State.Stopped, playlist.playerState);
	}

	@Test
	public void aSourceThatFailsStopsAndTellsWhy() throws Exception {
		// A uri with no registered media makes that track fail to play.
		playlist.getItem(2).uri = "no_such_tone.wav";
		service.setPlaylist(playlist);
		send("PLAY", 2);
		// The whole failure is reported during send(), with no time advanced.
		assertEquals("TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED High Tone, STATE_CHANGED Stopped, ERROR Unable to play High Tone", events());

		// An error while it plays
		media[0].scheduleErrorAtOffset(500, 1, 0);
		send("PLAY", 0);
		play(600);
		assertTrue(events().endsWith("STATE_CHANGED Playing, STATE_CHANGED Stopped, ERROR Unable to play Low Tone"));
	}

	@Test
	public void playFromCacheHasTheStoredPlaylistLoadedThenPlays() throws Exception {
		// Stores the playlist in the private file that the load intent below names.
		final DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio502364_playlist.json", Context.MODE_PRIVATE));
		new Playlist.Loader(playlist).write(out);
		out.close();

		// Carries the id of the list to play and a PendingIntent that loads it, so the service
		// waits for that list before playing index 1.
		final Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 1)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, 1, Audio502364_PlaylistManager.createLoadIntent(app, "Audio502364_playlist.json"), 0));
		host.deliver(intent);

		// Another list does not end the wait
		final Playlist other = buildPlaylist();
		// Same tracks, but an id the service is not waiting for.
		other.id = "Audio502364/other";
		AudioService.onPlaylistLoaded(other);
		AppHost.idleMain();
		assertEquals(AudioService.State.Stopped, service.getState());

		// The manager loads the stored list on its worker and hands it over
		host.deliverStartedServices();
		// The 10 ms preparation of the loaded list's track.
		play(10);
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals("Middle Tone", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
