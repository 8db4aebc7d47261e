package com.welvilin.elvis.ringtones;

import android.content.Context;

// SKELETON: issue 5.
public final class ThemeUtils {
	public static int resolveColor(Context context, int attr) { return 0; }
	public static int resolveResourceId(Context context, int attr) { return 0; }
	public static Context obtainToolbarTheme(Context context, int themeRes) { return context; }
	public static int getTextColor(Context themed) { return 0; }
	public static int getSecondaryTextColor(Context themed, int fallback) { return fallback; }
}
