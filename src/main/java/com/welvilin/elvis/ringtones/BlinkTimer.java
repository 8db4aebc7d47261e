package com.welvilin.elvis.ringtones;

import android.os.Handler;

// SKELETON: issue 5.
public class BlinkTimer {
	public final Handler handler = new Handler();
	public final Runnable runnable;
	public long interval = 500;
	public boolean running;
	public BlinkTimer(Runnable tick) { runnable = tick; }
}
