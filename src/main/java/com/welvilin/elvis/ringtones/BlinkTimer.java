package com.welvilin.elvis.ringtones;

import android.os.Handler;

/**
 * Runs a tick every interval while running. Its owner posts the runnable and sets running to
 * start it, and removes the runnable and clears running to stop it.
 */
public class BlinkTimer {
	/**
	 * Bound to the looper of the thread that builds the timer, so it must be built on a thread
	 * that has one.
	 */
	public final Handler handler = new Handler();
	public final Runnable runnable;
	public long interval = 500;
	public boolean running;

	public BlinkTimer(final Runnable tick) {
		runnable = new Runnable() {
			@Override
			public void run() {
				tick.run();
				// Checked after the tick, so clearing running inside the tick ends the loop.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
