/*
 * Drives the Audio502364 screen under Robolectric through an AppHost that plays Android's part.
 * Each test binds AudioService and AudioCacheService, builds the activity, and waits for the
 * list's three rows before it clicks rows, menu items and toolbar buttons. The checks read views,
 * toasts, started intents, shared preferences and the state of the running services. Every wait
 * goes through host.await, which runs the main looper and delivers started services between
 * checks, so work the screen hands to services can reach the views. The last test checks
 * TimeFormat on its own.
 */
package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio502364Test {
	// The toolbar theme's text colours: active and inactive controls
	private static final PorterDuffColorFilter ACTIVE = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
	/**
	 * Both filters are compared with assertEquals, so a control matches only if the screen applied
	 * the same colour with the same SRC_IN mode.
	 */
	private static final PorterDuffColorFilter INACTIVE = new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN);

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created anew in open(), so each test also gets a fresh LocalBroadcastManager.
	 */
	private AppHost host;
	/**
	 * Kept so tests can drive the screen's lifecycle (pause, stop, restart, destroy) after setup.
	 */
	private ActivityController<Audio502364> controller;
	private Audio502364 activity;
	/**
	 * Its children are the rows in playlist order: 0 Low Tone, 1 Middle Tone, 2 High Tone.
	 */
	private RecyclerView list;

	@Before
	public void open() throws Exception {
		// Any source reports 1500 ms of duration and no preparation delay, because the provider
		// ignores the source it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		host = new AppHost(app);
		// Binders are registered before the activity is built, so the bindService calls the screen
		// makes during setup receive the real services.
		host.bindAppServices();
		controller = Robolectric.buildActivity(Audio502364.class).setup();
		activity = controller.get();
		list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The rows appear only after the playlist work ends, so the test waits for three children;
		// after 10 s the wait fails with an AssertionError.
		host.await(() -> list.getChildCount() == 3);
	}

	/**
	 * Throws if the id is missing or is not a TextView.
	 */
	private String text(final View parent, final int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a row and waits on the running AudioService (AppHost creates it on first use) until
	 * it reports playing, then returns it for further checks.
	 */
	private AudioService playRow(final int row) throws Exception {
		list.getChildAt(row).performClick();
		final AudioService service = host.service(AudioService.class);
		host.await(() -> service.isPlaying());
		return service;
	}

	@Test
	public void opensWithTheTracksAndTheNoTrackText() {
		assertEquals("Ringtones", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		final String[][] rows = { { "Low Tone", "A calm 330 Hz tone" }, { "Middle Tone", "A clear 660 Hz tone" }, { "High Tone", "A bright 990 Hz tone" } };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i][0], text(list.getChildAt(i), R.id.track_row_title));
			assertEquals(rows[i][1], text(list.getChildAt(i), R.id.track_row_description));
		}
		// The decor view serves as the parent because text() searches a View, not the activity.
		assertEquals("No track selected", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// The controls take the toolbar theme's text colours
		assertEquals(ACTIVE, ((ImageButton) activity.findViewById(R.id.play)).getColorFilter());
		// Shuffle starts inactive here, which assumes no stored PLAYLIST_MODE from an earlier
		// screen.
		assertEquals(INACTIVE, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void aTapOnARowPlaysThatTrackAndShowsPause() throws Exception {
		final AudioService service = playRow(1);
		assertEquals("middle_tone.wav", service.getCurrentItem().uri);
		// The pause button changes only after the service's state reaches the screen, so it is
		// awaited rather than checked at once.
		host.await(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("Middle Tone", text(activity.getWindow().getDecorView(), R.id.track_title));
		// The row of the current track shows the player's state
		host.await(() -> list.getChildAt(1).findViewById(R.id.track_row_state).getVisibility() == View.VISIBLE);
		assertEquals("Playing", text(list.getChildAt(1), R.id.track_row_state));
		// Row 0 is not the current track, so its state view stays hidden.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.track_row_state).getVisibility());
	}

	@Test
	public void shuffleAndRepeatButtonsStepThroughTheirModesAndKeepThem() throws Exception {
		final ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
		final ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
		// The screen keeps both modes in this preferences file, under PLAYLIST_MODE and
		// REPEAT_MODE.
		final SharedPreferences preferences = app.getSharedPreferences("com.welvilin.elvis.ringtones.AudioActivity", Context.MODE_PRIVATE);

		shuffle.performClick();
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		assertEquals(ACTIVE, shuffle.getColorFilter());
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// A second click switches shuffle back off, so the button returns to the inactive colour.
		shuffle.performClick();
		assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
		assertEquals(INACTIVE, shuffle.getColorFilter());

		// One row per click, from OFF: the stored mode name, the expected icon resource and the
		// expected filter. Only ONE_TRACK uses the repeat-one icon, and only OFF is inactive.
		final Object[][] steps = { { "ONE_TRACK", R.drawable.ic_repeat_one_black_24dp, ACTIVE }, { "ALL_TRACKS", R.drawable.ic_repeat_black_24dp, ACTIVE },
				{ "OFF", R.drawable.ic_repeat_black_24dp, INACTIVE } };
		for (Object[] step : steps) {
			repeat.performClick();
			assertEquals(step[0], preferences.getString("REPEAT_MODE", null));
			// The running service's repeat mode follows each click at once; its enum name equals
			// the stored string.
			assertEquals(step[0], host.service(AudioService.class).getRepeatMode().name());
			assertEquals(step[1], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(step[2], repeat.getColorFilter());
		}

		// A new screen opens with the kept modes
		shuffle.performClick();
		// The old screen is destroyed, so the new one can only take the shuffle mode from
		// preferences.
		controller.pause().stop().destroy();
		final Audio502364 next = Robolectric.buildActivity(Audio502364.class).setup().get();
		assertEquals(ACTIVE, ((ImageButton) next.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void theShareActionSendsTheListeningToText() throws Exception {
		// Row 2 is High Tone, whose title the share text names.
		playRow(2);
		shadowOf(activity).clickMenuItem(R.id.share);
		final Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to High Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theStopAndRefreshMenuItemsStopPlayingAndExpandTheListAgain() throws Exception {
		final AudioService service = playRow(0);
		shadowOf(activity).clickMenuItem(R.id.stop);
		// Waits for both the service to stop and the play button to return.
		host.await(() -> service.isStopped() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);

		// The refresh item shows a progress bar until the manager has expanded the list
		final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Checked right after the click, before the looper runs, while the progress view is still
		// set.
		assertTrue(refresh.getActionView() != null);
		host.await(() -> refresh.getActionView() == null);
		assertEquals(PlaylistStatus.SAVED, Audio502364_PlaylistManager.readStatus(activity));
		assertEquals(3, list.getAdapter().getItemCount());
	}

	@Test
	public void aRowsContextMenuOffersInfoRingtoneNotificationAlarmAndShare() {
		// A long click opens the row's context menu as an AlertDialog whose list adapter holds
		// MenuItems in their menu order.
		list.getChildAt(0).performLongClick();
		final ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		}
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles);
	}

	@Test
	public void gotoCurrentTrackShowsItsToast() {
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// Nothing has played in this test, so there is no current track to go to.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theScreenKeepsTheCacheServiceBoundWhileStarted() {
		// Binding during setup has made audio_cache.dat the cache service's current file.
		assertEquals("audio_cache.dat", host.service(AudioCacheService.class).currentFilename);
		controller.pause().stop();
		// By onStop the screen has released every service connection.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void eachCacheConnectionChecksTheTracksCacheEntries() throws Exception {
		// A track marked downloaded whose file is missing goes back to NONE
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// The entry claims a download whose file was never written.
		cache.cacheMap.setStatus("low_tone.wav", CacheItem.Status.DOWNLOADED);
		// Restarting and resuming binds the cache service again, and that new connection runs the
		// check.
		controller.pause().stop().restart().resume();
		host.await(() -> cache.cacheMap.getStatus("low_tone.wav") == CacheItem.Status.NONE);
	}

	@Test
	public void theListLetsItsAdapterGoWhenItLeavesTheWindow() {
		((ViewGroup) list.getParent()).removeView(list);
		// Detaching the list from its parent is enough for it to drop its adapter.
		assertNull(list.getAdapter());
	}

	@Test
	public void timesShowAsMinutesAndSecondsOrHours() {
		assertEquals("0:00", TimeFormat.format(0));
		// 999 ms is 0 whole seconds, so 0:00.
		assertEquals("0:00", TimeFormat.format(999));
		// 187000 ms is 187 s: 187 / 60 = 3 minutes and 187 % 60 = 7 seconds.
		assertEquals("3:07", TimeFormat.format(187000));
		// 3599999 ms is 3599 s, still 0 hours, so m:ss gives 59:59.
		assertEquals("59:59", TimeFormat.format(3599999));
		// 3723000 ms is 3723 s: 1 hour, (3723 / 60) % 60 = 2 minutes, 3723 % 60 = 3 seconds.
		assertEquals("1:02:03", TimeFormat.format(3723000));
	}
}
