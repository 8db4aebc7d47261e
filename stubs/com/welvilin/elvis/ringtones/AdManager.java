package com.welvilin.elvis.ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this project does not have: it shows no ad, so the ad
 * layout stays empty and takes no room.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadBanner(final Activity activity, final LinearLayout layout) {
	}

	public static void onActivityRestart() {
	}
}
