package com.welvilin.elvis.ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one at each call.
 */
public final class RequestCodes {
	// Above the codes the screen uses for its own requests
	private static final AtomicInteger nextCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		// The atomic increment gives concurrent callers different codes.
		return nextCode.getAndIncrement();
	}
}
