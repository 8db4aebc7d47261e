/*
 * Builds playlists of the three bundled tracks in different shuffle and repeat modes and walks
 * next and previous to pin down the indexes they return. With repeat off, an automatic step past
 * the end returns -1 and keeps the current index, while a manual step and previous wrap around. A
 * shuffled list is checked to hold each index once, then given a fixed order so that its steps can
 * be predicted. The last test covers how an item's URI and type decide its kind, and that an item
 * survives a Parcel round trip.
 */
package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules of the track order that playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	// The three bundled tracks, built as Audio502364 builds a playlist that is not expanded
	private static Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
		final Resources resources = RuntimeEnvironment.getApplication().getResources();
		final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.path = "Audio502364/playlist_941117_671848_502364";
		builder.sourceType = Playlist.Builder.SourceType.RESOURCES;
		// Four parallel arrays: entry i of each describes track i.
		builder.setTracks(resources.getStringArray(R.array.Audio502364_track_files), resources.getStringArray(R.array.Audio502364_track_titles),
				resources.getStringArray(R.array.Audio502364_track_descriptions), resources.getStringArray(R.array.Audio502364_track_types));
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		return builder.build();
	}

	@Test
	public void sequentialStepsFollowRepeatMode() {
		final Playlist off = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// A new playlist's first automatic step gives index 0; the steps then go 0, 1, 2 whether
		// automatic or manual.
		assertEquals(0, off.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(1, off.next(Playlist.AdvanceType.MANUAL));
		assertEquals(2, off.next(Playlist.AdvanceType.AUTOMATIC));
		// The list ends for an automatic step and the current track stays
		assertEquals(-1, off.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());
		// A manual step wraps at both ends
		assertEquals(0, off.next(Playlist.AdvanceType.MANUAL));
		// From index 0, previous wraps to the last index, 2, and then steps back to 1.
		assertEquals(2, off.previous());
		assertEquals(1, off.previous());

		final Playlist one = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		// ONE_TRACK repeats the current track on an automatic step, while a manual step still
		// moves on and wraps from 2 to 0.
		assertEquals(2, one.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, one.next(Playlist.AdvanceType.MANUAL));

		final Playlist all = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps the automatic step from the last index, 2, back to 0.
		assertEquals(0, all.next(Playlist.AdvanceType.AUTOMATIC));
		assertTrue(all.isCurrentIndex(0));
	}

	@Test
	public void shuffleStepsFollowShuffleOrder() {
		final Playlist shuffled = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		// A sorted copy, using natural order through sort(null); equalling 0, 1, 2 means each
		// index appears exactly once.
		final ArrayList<Integer> order = new ArrayList<>(shuffled.shuffleOrder);
		order.sort(null);
		assertEquals(Arrays.asList(0, 1, 2), order);

		// A fixed order replaces the random one, with positions 0, 1 and 2 holding tracks 2, 0 and
		// 1, so the steps follow that order and not the index order.
		shuffled.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		shuffled.setCurrentIndex(2);
		assertEquals(0, shuffled.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(1, shuffled.next(Playlist.AdvanceType.MANUAL));
		// Track 1 is last in the order, so with repeat off an automatic step ends with -1.
		assertEquals(-1, shuffled.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, shuffled.next(Playlist.AdvanceType.MANUAL));
		// From track 2, first in the order, previous wraps to track 1, the last in the order, and
		// then steps back to 0.
		assertEquals(1, shuffled.previous());
		assertEquals(0, shuffled.previous());
		shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		shuffled.setCurrentIndex(1);
		// Track 1 is last in the order, so under ALL_TRACKS the automatic step wraps to the first
		// in the order, track 2.
		assertEquals(2, shuffled.next(Playlist.AdvanceType.AUTOMATIC));
	}

	@Test
	public void trackKindsAndParcel() {
		final AudioItem asset = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(0);
		// A bundled track counts as an asset and is neither cacheable nor shareable as a URL.
		assertTrue(asset.isAsset());
		assertFalse(asset.isCacheable() || asset.isShareableUrl());

		// An https URL of FILE type is both cacheable and shareable as a URL; switched to STREAM,
		// it is no longer cacheable.
		final AudioItem remote = new AudioItem("https://127.0.0.1/tone.mp3", "Remote", null, AudioItem.Type.FILE);
		assertTrue(remote.isCacheable() && remote.isShareableUrl());
		assertFalse(remote.isAsset());
		remote.type = AudioItem.Type.STREAM;
		assertFalse(remote.isCacheable());

		// The screen keeps the item in a Bundle and sends it in an Intent
		final Parcel parcel = Parcel.obtain();
		// Flags are 0; setDataPosition(0) rewinds the parcel so the read starts at the written
		// data.
		parcel.writeParcelable(remote, 0);
		parcel.setDataPosition(0);
		final AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		// The copy equals the original, has the same hash code and passes same().
		assertEquals(remote, copy);
		assertEquals(remote.hashCode(), copy.hashCode());
		assertTrue(AudioItem.same(copy, remote));
		// equals still tells two different items apart.
		assertFalse(copy.equals(asset));
	}
}
