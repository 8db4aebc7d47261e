package com.welvilin.elvis.ringtones;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it lays out the screen's content, makes its toolbar the action
 * bar and hands the theme's toolbar colour to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	public static class ThemeHelper {
		/** Whether the app's theme is the one of the given name, letter case aside. */
		public boolean isTheme(final Context context, final String name) {
			final int themeRes = context.getApplicationInfo().theme;
			// A theme id of 0 means the manifest sets none; getResourceEntryName would throw for
			// it.
			return (themeRes != 0 && name != null && name.equalsIgnoreCase(context.getResources().getResourceEntryName(themeRes)));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar lookup, as findViewById finds nothing until
		// then.
		setContentView();

		// Subclasses opt in; a layout without R.id.toolbar is left as it is.
		if (isToolbarEnabled()) {
			final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called once the subclass's onCreate is done, so that the views it adds take the colours
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Called from onCreate before the toolbar lookup, so the subclass's layout must hold the
	 * toolbar.
	 */
	protected abstract void setContentView();

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(final int selectedMenuItemColor, final int toolbarSwatch) {
	}

	protected void setToolbarTitle(final int titleRes) {
		// AppCompat passes the title on to the toolbar when it is the action bar
		setTitle(titleRes);
	}

	/**
	 * The inflater and search flag are not used here; subclasses that add menu items override
	 * this.
	 */
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean searchEnabled) {
		return super.onCreateOptionsMenu(menu);
	}
}
