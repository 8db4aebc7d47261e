/*
 * Reads the player type from the default shared preferences under one key; a stored name that
 * matches no PlayerType constant makes valueOf throw.
 */
package com.welvilin.elvis.ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	private static final String PLAYER_TYPE = "com.welvilin.elvis.ringtones.PLAYER_TYPE";

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(final Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
