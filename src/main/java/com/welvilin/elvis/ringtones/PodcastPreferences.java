package com.welvilin.elvis.ringtones;

import android.content.Context;

// SKELETON: issue 4.
public final class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) { return PlayerType.STREAM; }
}
