package com.welvilin.elvis.ringtones;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(final long millis) {
		// Whole seconds, truncated: 999 ms gives 0:00 and 3599999 ms gives 59:59.
		final long seconds = millis / 1000;
		final long hours = seconds / 3600;
		if (hours > 0) {
			// 3723000 ms gives 1:02:03. Hours have no upper bound.
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
