/*
 * Holds an ordered list of AudioItems and the playing place, and steps through it either in index
 * order or through a shuffled permutation of indexes. Builder makes a playlist from four parallel
 * string arrays, and Expander does the same while checking for a cancel between tracks. Loader
 * writes a playlist to a data stream and reads it back, and the Playlist(Loader, Context)
 * constructor then copies the result. next() and previous() map the current track to its place in
 * the playing order, step, and map back. One static Random serves every playlist's shuffle.
 */
package com.welvilin.elvis.ringtones;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with the current track, the player state and the shuffle and repeat modes.
 * The id is a path whose part before the last '/' is the assets folder of the bundled tracks.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaybackMode { AUTOMATIC, MANUAL }
	public enum AdvanceType { MANUAL, AUTOMATIC }

	// Random source of shuffle(), made once by ensureInitialized()
	private static Random random;

	public String id, name, title, folder, className;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Permutation of item indexes, used only in SHUFFLE mode; null until shuffle() runs or a
	 * loaded file supplies one.
	 */
	public List<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
	/**
	 * -1 means no current track; a step from -1 starts at the first or last place of the playing
	 * order.
	 */
	public int currentTrack = -1;
	public int position;
	/**
	 * Shown by PlaylistAdapter on the current row; Loader.write does not store it, so a restored
	 * playlist starts as Stopped.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * Empty playlist that Loader.load fills field by field.
	 */
	Playlist() {
	}

	private Playlist(String id, String title) {
		this.id = id;
		this.title = title;
		if (id != null) {
			// E.g. id "music/rock/list" gives folder "music/rock" and name "list"; id "list" has
			// no slash, so folder is "" and name is "list".
			final int slash = id.lastIndexOf('/');
			folder = (slash >= 0 ? id.substring(0, slash) : "");
			name = id.substring(slash + 1);
		}
	}

	// The playlist that the loader has read
	Playlist(Loader loader, Context context) {
		final Playlist read = loader.playlist;
		id = read.id;
		name = read.name;
		title = read.title;
		folder = read.folder;
		className = read.className;
		// items and shuffleOrder are the loader's own lists, not copies, so later changes to one
		// playlist show in the other.
		items = read.items;
		shuffleOrder = read.shuffleOrder;
		shuffleMode = read.shuffleMode;
		repeatMode = read.repeatMode;
		playbackMode = read.playbackMode;
		currentTrack = read.currentTrack;
		position = read.position;
	}

	/**
	 * A null item list counts as empty, so every index check and every walk treats it as size 0.
	 */
	public int size() {
		return (items != null ? items.size() : 0);
	}

	public AudioItem getItem(int index) {
		return (isValidIndex(index) ? items.get(index) : null);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	public int getCurrentIndex() {
		return currentTrack;
	}

	public void setCurrentIndex(int index) {
		currentTrack = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/**
	 * False for -1 even when currentTrack is -1, since the index must be valid first.
	 */
	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentTrack;
	}

	// The key the audio cache keeps the item under
	public String getItemKey(int index) {
		final AudioItem item = getItem(index);
		return (item != null ? item.uri : null);
	}

	public boolean isSame(Playlist other) {
		// Equal ids make the same playlist whatever the items; two null ids also match.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	public void shuffle() {
		// Creates the shared Random if no call has yet.
		ensureInitialized();
		final List<Integer> order = new ArrayList<>();
		// Starts from the identity order 0..size-1, so each index appears exactly once after the
		// permutation.
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track and returns its index. A manual step always moves, wrapping at the end;
	 * an automatic one (a track has ended) stays on the track for ONE_TRACK, wraps for ALL_TRACKS
	 * and returns -1 at the end for OFF, leaving the current track as it is.
	 */
	public int next(AdvanceType advanceType) {
		final int size = size();
		if (size == 0) {
			return -1;
		}
		final boolean automatic = (advanceType == AdvanceType.AUTOMATIC);
		// With no valid current track, ONE_TRACK falls through to a normal step instead of
		// returning -1.
		if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
			return currentTrack;
		}
		// With three tracks in SEQUENTIAL and current 2, step 3 reaches the end: an automatic step
		// under OFF gives -1, anything else wraps to 0. With current -1, step is 0, the first
		// track.
		int step = orderPosition() + 1;
		if (step >= size) {
			if (automatic && repeatMode == RepeatMode.OFF) {
				return -1;
			}
			step = 0;
		}
		// In SHUFFLE, e.g. order [2, 0, 1] and current 0: place 1, step 2, new track 1.
		currentTrack = trackAt(step);
		return currentTrack;
	}

	/** Moves to the previous track, wrapping at the start, and returns its index. */
	public int previous() {
		final int size = size();
		if (size == 0) {
			return -1;
		}
		// From the first place, or from -1 when there is no current track, the step wraps to the
		// last place: with 3 tracks, step -1 or -2 becomes 2.
		int step = orderPosition() - 1;
		if (step < 0) {
			step = size - 1;
		}
		currentTrack = trackAt(step);
		return currentTrack;
	}

	// Takes the modes that are given; a shuffled list gets a new order
	private void applyModes(ShuffleMode shuffle, RepeatMode repeat) {
		if (repeat != null) {
			repeatMode = repeat;
		}
		if (shuffle != null) {
			shuffleMode = shuffle;
		}
		// Runs whenever the resulting mode is SHUFFLE, even when only the repeat mode was given,
		// so each call draws a fresh order.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
	}

	// Place of the current track in the playing order
	private int orderPosition() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A missing order, or one built for a different item count, is redrawn, which changes
			// the current track's place.
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			// indexOf gives -1 when currentTrack is -1 or absent, and callers step from that as
			// they do in index order.
			return shuffleOrder.indexOf(currentTrack);
		}
		return currentTrack;
	}

	private int trackAt(int step) {
		// Relies on orderPosition() having made shuffleOrder match the items earlier in the same
		// call.
		return (shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(step) : step);
	}

	/**
	 * Synchronized so that two threads cannot each create the Random.
	 */
	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	// Items from the four parallel track arrays; null when the expander is cancelled between tracks
	private static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types, Expander expander) {
		final List<AudioItem> list = new ArrayList<>();
		if (files != null) {
			// titles, descriptions and types are indexed by the files array, so each must be at
			// least as long as files.
			for (int i = 0; i < files.length; i++) {
				if (expander != null && expander.isCancelled()) {
					return null;
				}
				list.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
			}
		}
		return list;
	}

	public static class Builder {
		public enum SourceType { RESOURCES }

		public String path, className;
		public SourceType sourceType;
		public PlaybackMode playbackMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		private String[] files, titles, descriptions, types;

		public Builder(Context context) {
		}

		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public Playlist build() {
			// path becomes the id and so yields folder and name; the title stays null.
			final Playlist playlist = new Playlist(path, null);
			playlist.className = className;
			// No expander means the build cannot be cancelled; a null files array gives an empty
			// list.
			playlist.items = makeItems(files, titles, descriptions, types, null);
			if (playbackMode != null) {
				playlist.playbackMode = playbackMode;
			}
			// Null modes keep the defaults SEQUENTIAL and OFF.
			playlist.applyModes(shuffleMode, repeatMode);
			return playlist;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, the playlist manager's private file, with the time
	 * it was saved.
	 */
	public static class Loader {
		public enum State { PENDING, RUNNING, CANCELLED, FINISHED, FAILED }

		/**
		 * Written first by write() and checked first by load(); a file with another number fails
		 * with an IOException.
		 */
		private static final int VERSION = 1;

		/**
		 * Volatile so that a state set from another thread is seen by the item loop in load().
		 */
		public volatile State state = State.PENDING;
		public long savedTime;
		/**
		 * Input of write(), and the result of a finished load().
		 */
		private Playlist playlist;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			DataInputStream in = null;
			try {
				in = new DataInputStream(context.openFileInput(filename));
				if (in.readInt() != VERSION) {
					throw new IOException("Unknown playlist file version");
				}
				savedTime = in.readLong();
				final Playlist read = new Playlist();
				read.id = readString(in);
				read.name = readString(in);
				read.title = readString(in);
				read.folder = readString(in);
				read.className = readString(in);
				// Enum values are stored by name, so renaming a constant makes valueOf reject
				// older files.
				read.shuffleMode = ShuffleMode.valueOf(in.readUTF());
				read.repeatMode = RepeatMode.valueOf(in.readUTF());
				read.playbackMode = PlaybackMode.valueOf(in.readUTF());
				read.currentTrack = in.readInt();
				read.position = in.readInt();
				final int count = in.readInt();
				for (int i = 0; i < count; i++) {
					// A cancel between items leaves the previous playlist in place and the state
					// CANCELLED.
					if (isCancelled()) {
						return;
					}
					// Arguments run left to right, reading uri, title and description in the order
					// write() stores them; the type given here is replaced by the stored one
					// below.
					final AudioItem item = new AudioItem(readString(in), readString(in), readString(in), AudioItem.Type.FILE);
					item.album = readString(in);
					item.artist = readString(in);
					item.year = readString(in);
					item.type = AudioItem.Type.valueOf(in.readUTF());
					read.items.add(item);
				}
				final int orderCount = in.readInt();
				// -1 from write() means no shuffle order, which is restored as null rather than as
				// an empty list.
				if (orderCount >= 0) {
					read.shuffleOrder = new ArrayList<>();
					for (int i = 0; i < orderCount; i++) {
						read.shuffleOrder.add(in.readInt());
					}
				}
				playlist = read;
				// A cancel that comes after the last item still keeps the read playlist but not
				// the FINISHED state.
				if (!isCancelled()) {
					state = State.FINISHED;
				}
			}
			catch (IOException e) {
				// Marks the failure before passing the exception on; the finally block still
				// closes the stream.
				state = State.FAILED;
				throw e;
			}
			finally {
				if (in != null) {
					in.close();
				}
			}
		}

		public void write(DataOutputStream out) throws IOException {
			// The save time is taken at each write, so savedTime reflects the latest one.
			savedTime = System.currentTimeMillis();
			out.writeInt(VERSION);
			out.writeLong(savedTime);
			writeString(out, playlist.id);
			writeString(out, playlist.name);
			writeString(out, playlist.title);
			writeString(out, playlist.folder);
			writeString(out, playlist.className);
			out.writeUTF(playlist.shuffleMode.name());
			out.writeUTF(playlist.repeatMode.name());
			out.writeUTF(playlist.playbackMode.name());
			out.writeInt(playlist.currentTrack);
			out.writeInt(playlist.position);
			// Field order here must match load() exactly, since the format stores no field names.
			final int count = playlist.size();
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				final AudioItem item = playlist.items.get(i);
				writeString(out, item.uri);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.album);
				writeString(out, item.artist);
				writeString(out, item.year);
				out.writeUTF(item.type.name());
			}
			final List<Integer> order = playlist.shuffleOrder;
			out.writeInt(order != null ? order.size() : -1);
			if (order != null) {
				for (Integer track : order) {
					out.writeInt(track);
				}
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return (in.readBoolean() ? in.readUTF() : null);
		}

		/**
		 * A nullable string is a presence flag, followed when true by writeUTF's length-prefixed
		 * text.
		 */
		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}
	}

	/**
	 * Builds the expanded playlist of the given id from the four track arrays; a cancel is
	 * checked between tracks.
	 */
	public static class Expander {
		public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

		public volatile State state = State.PENDING;
		public int currentTrack = -1;
		public int position;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		private final String id, title;
		private String[] files, titles, descriptions, types;

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public Playlist build() {
			// A cancel before the build starts skips the work entirely.
			if (isCancelled()) {
				return null;
			}
			state = State.RUNNING;
			// Passing this lets makeItems stop between tracks, returning null when cancelled.
			final List<AudioItem> items = makeItems(files, titles, descriptions, types, this);
			if (items == null) {
				return null;
			}
			final Playlist playlist = new Playlist(id, title);
			playlist.items = items;
			// E.g. currentTrack 5 with three items becomes -1.
			playlist.currentTrack = (playlist.isValidIndex(currentTrack) ? currentTrack : -1);
			playlist.position = position;
			playlist.applyModes(shuffleMode, repeatMode);
			// A cancel during item creation or shuffling discards the result here, and the state
			// stays CANCELLED.
			if (isCancelled()) {
				return null;
			}
			state = State.FINISHED;
			return playlist;
		}
	}
}
