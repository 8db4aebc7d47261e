package com.welvilin.elvis.ringtones;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: issue 3 writes the real class.
public class AudioItem implements Parcelable {
	public enum Type {
		FILE, STREAM;
		public boolean isStream() { return this == STREAM; }
	}

	public String uri, title, description, album, artist, year;
	public Type type = Type.FILE;

	public boolean isAsset() { return false; }
	public boolean isCacheable() { return false; }
	public boolean isShareableUrl() { return false; }
	public static AudioItem empty() { return null; }
	public static boolean same(AudioItem a, AudioItem b) { return false; }
	public static String normalizeUri(String uri) { return uri; }

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel dest, int flags) { }
	public static final Creator<AudioItem> CREATOR = null;
}
