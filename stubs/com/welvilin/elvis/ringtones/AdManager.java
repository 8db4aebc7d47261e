package com.welvilin.elvis.ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

// SKELETON: issue 5.
public final class AdManager {
	public static void loadBanner(Activity activity, LinearLayout layout) { }
	public static void onActivityRestart() { }
}
