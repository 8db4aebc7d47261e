package com.welvilin.elvis.ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's activities, by their index in activity_000_classes.
 */
public final class ActivityTitles {
	/**
	 * Not instantiable; only the static lookup is offered.
	 */
	private ActivityTitles() {
	}

	/** The label the manifest gives the activity at that index, or the app's name. */
	public static String get(final Context context, final int index) {
		// Entries are class names relative to the app's package; the package name and a dot are
		// put in front of each.
		final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// A negative index or one past the end also falls back to the app's name.
		if (index >= 0 && index < classNames.length) {
			final PackageManager packageManager = context.getPackageManager();
			try {
				final ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
				// loadLabel gives the application's label when the activity has no label of its
				// own.
				return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
			}
			catch (PackageManager.NameNotFoundException e) {
				// Not declared: the app's name stands for it
			}
		}
		return context.getString(R.string.app_name);
	}
}
