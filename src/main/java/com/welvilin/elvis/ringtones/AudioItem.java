/*
 * Holds a track's uri, texts and type, and tells where its source lives: an asset, a downloadable
 * http file or a stream. It travels between components as a Parcelable. Two kinds of equality are
 * kept apart: same() matches tracks by normalized source, while equals() and hashCode() compare
 * every field.
 */
package com.welvilin.elvis.ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri without a scheme names an asset under the playlist's folder.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		FILE, STREAM;

		public boolean isStream() {
			return this == STREAM;
		}

		// The track type strings of the resource arrays: "stream" for a live stream, else a file
		static Type fromString(String type) {
			return "stream".equalsIgnoreCase(type) ? STREAM : FILE;
		}
	}

	public String uri, title, description, album, artist, year;
	public Type type = Type.FILE;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
	}

	// A remote file that can be downloaded; a live stream never can
	public boolean isCacheable() {
		return !type.isStream() && isShareableUrl();
	}

	public boolean isShareableUrl() {
		if (uri == null) {
			return false;
		}
		final String lower = uri.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.FILE);
	}

	// The same track: both null, or the same source
	public static boolean same(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	// "http://host/a/" and "http://host/a" name the same source
	public static String normalizeUri(String uri) {
		String normal = (uri != null ? uri.trim() : "");
		// Every trailing slash goes, after trimming: " a// " becomes "a".
		while (normal.endsWith("/")) {
			normal = normal.substring(0, normal.length() - 1);
		}
		return normal;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year) && type == other.type;
	}

	@Override
	public int hashCode() {
		int hash = 17;
		// Hashes the same seven fields that equals compares, so equal items hash alike.
		for (Object field : new Object[] { uri, title, description, album, artist, year, type }) {
			hash = 31 * hash + (field != null ? field.hashCode() : 0);
		}
		return hash;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// Written in the order createFromParcel reads them: six strings, then the type's name.
		// Both methods must change together.
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Type.FILE is only a placeholder until the type, written last, is read.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
