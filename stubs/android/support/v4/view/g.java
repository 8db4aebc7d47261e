package android.support.v4.view;

import android.view.MenuItem;

import com.welvilin.elvis.ringtones.R;

// Stand-in for the support library's menu item helper under the name the screen calls: b(item)
// shows that an operation is running by putting an indeterminate progress bar on the menu item
// as its action view, a(item) takes it off again.
public final class g {
	public static void b(MenuItem item) {
		item.setActionView(R.layout.refresh_progress);
	}

	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
