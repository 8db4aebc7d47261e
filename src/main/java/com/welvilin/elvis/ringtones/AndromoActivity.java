package com.welvilin.elvis.ringtones;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// SKELETON: issue 5 writes the real class.
public abstract class AndromoActivity extends AppCompatActivity {
	public static class ThemeHelper {
		public boolean isTheme(Context context, String name) { return false; }
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	protected boolean isToolbarEnabled() { return false; }
	protected boolean getHandleCustomWindowColor() { return false; }
	protected boolean isParentReachable() { return false; }
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	public String[] getParentClassNamesArray() { return new String[0]; }
	protected boolean isDetailActivity() { return false; }
	protected abstract void setContentView();
	public void onDelayedAdLoad() { }
	protected void onToolbarSwatchReady(int selectedMenuItemColor, int toolbarSwatch) { }
	protected void setToolbarTitle(int titleRes) { }
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) { return true; }
}
