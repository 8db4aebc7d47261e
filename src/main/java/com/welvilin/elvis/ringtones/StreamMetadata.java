package com.welvilin.elvis.ringtones;

/**
 * The figures of a stream server's status page and the song title. empty() is one shared
 * instance that the screen compares by reference.
 */
public class StreamMetadata {
	/**
	 * The figures are public and writable, so none may be set on this instance. Every empty()
	 * caller shares it.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata("");

	public int serverStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private final String songTitle;

	StreamMetadata(final String songTitle) {
		// A null title is stored as "", so getSongTitle() never returns null.
		this.songTitle = (songTitle != null ? songTitle : "");
	}

	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
