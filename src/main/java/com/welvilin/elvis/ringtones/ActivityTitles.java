package com.welvilin.elvis.ringtones;

import android.content.Context;

// SKELETON: issue 5.
public final class ActivityTitles {
	public static String get(Context context, int index) { return ""; }
}
