package com.welvilin.elvis.ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the themes.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	public static int resolveColor(final Context context, final int attr) {
		// 0 is fully transparent black, and it is returned when the theme does not set the
		// attribute.
		return resolveColor(context, attr, 0);
	}

	public static int resolveResourceId(final Context context, final int attr) {
		// Resolved against the context's theme. 0 when the attribute is unset.
		final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getResourceId(0, 0);
		}
		finally {
			// Recycled in finally, so the array goes back even when reading it throws.
			values.recycle();
		}
	}

	/** The context themed as the toolbar: the toolbar theme laid over the context's own. */
	public static Context obtainToolbarTheme(final Context context, final int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getTextColor(final Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryTextColor(final Context themed, final int fallback) {
		return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int resolveColor(final Context context, final int attr, final int fallback) {
		// A colour state list gives its default colour
		final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			// fallback is returned when the theme does not set the attribute.
			return values.getColor(0, fallback);
		}
		finally {
			values.recycle();
		}
	}
}
