/*
 * The order of steps matters. Services are bound through the host before the activity is set up,
 * and the services the activity starts are delivered afterwards, before any view is read. The view
 * tree is then walked for its text and drawn into a bitmap.
 */
package com.welvilin.elvis.ringtones;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app with Robolectric as its host: builds the launcher screen, delivers what it starts,
 * prints what the screen shows and writes target/screen.png. Run: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
		host.bindAppServices();
		// setup() runs the activity through create, start, resume and visible, so its views are
		// laid out and sized before they are read.
		final Audio502364 activity = Robolectric.buildActivity(Audio502364.class).setup().get();
		host.deliverStartedServices();

		System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out are children, so rows off screen are not
		// printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i), new ArrayList<String>()));
		}
		System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls), new ArrayList<String>()));

		final View decor = activity.getWindow().getDecorView();
		// The size comes from the layout done by setup; a zero width or height would make
		// createBitmap throw.
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// The class runs in NATIVE graphics mode, so this draw renders real pixels into the
		// bitmap.
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if no target
		// folder exists there.
		final File file = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	// The texts of the shown text views and the descriptions of the shown buttons, in layout order.
	private static List<String> texts(final View view, final List<String> out) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Empty text views add nothing, and buttons count as text views here; because of the else
		// chain, a view that is a TextView is never searched for children.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		else if (view instanceof ImageButton) {
			// A button without a description is listed as "[null]" through string concatenation.
			out.add("[" + view.getContentDescription() + "]");
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
