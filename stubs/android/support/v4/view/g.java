package android.support.v4.view;

import android.view.MenuItem;

// SKELETON: issue 2.
public final class g {
	public static void b(MenuItem item) { }
	public static void a(MenuItem item) { }
}
