package com.welvilin.elvis.ringtones;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

// SKELETON: issue 3 writes the real class.
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaybackMode { AUTOMATIC, MANUAL }
	public enum AdvanceType { MANUAL, AUTOMATIC }

	public String id, name, title, folder, className;
	public List<AudioItem> items;
	public List<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
	public int currentTrack = -1;
	public int position;
	public AudioService.State playerState = AudioService.State.Stopped;

	Playlist() { }
	Playlist(Loader loader, Context context, byte unused) { }

	public int size() { return 0; }
	public AudioItem getItem(int index) { return null; }
	public AudioItem getCurrentItem() { return null; }
	public int getCurrentIndex() { return currentTrack; }
	public void setCurrentIndex(int index) { }
	public boolean isValidIndex(int index) { return false; }
	public boolean isCurrentIndex(int index) { return false; }
	public String getItemKey(int index) { return null; }
	public boolean isSame(Playlist other) { return false; }
	public void shuffle() { }
	/** Moves to the next track and returns its index, or -1 when the playlist ends. */
	public int next(AdvanceType advanceType) { return -1; }
	/** Moves to the previous track and returns its index. */
	public int previous() { return -1; }
	public static void ensureInitialized() { }
	public static boolean isExpandable(Context context) { return false; }

	public static class Builder {
		public enum SourceType { RESOURCES }
		public String path, className;
		public SourceType sourceType;
		public PlaybackMode playbackMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public Builder(Context context) { }
		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
		public Playlist build() { return new Playlist(); }
	}

	public static class Loader {
		public enum State { PENDING, RUNNING, CANCELLED, FINISHED, FAILED }
		public volatile State state = State.PENDING;
		public long savedTime;
		public Loader() { }
		public Loader(Playlist playlist) { }
		public boolean isCancelled() { return state == State.CANCELLED; }
		public void load(Context context, String filename) throws IOException { }
		public void write(DataOutputStream out) throws IOException { }
	}

	public static class Expander {
		public enum State { PENDING, RUNNING, CANCELLED, FINISHED }
		public volatile State state = State.PENDING;
		public int currentTrack = -1;
		public int position;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public Expander(String id, String title) { }
		public void cancel() { state = State.CANCELLED; }
		public boolean isCancelled() { return state == State.CANCELLED; }
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
		public Playlist build() { return null; }
	}
}
