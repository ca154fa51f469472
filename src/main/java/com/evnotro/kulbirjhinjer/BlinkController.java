/*
 * A repeating timer on the main thread: the Runnable posts itself again after each tick, and
 * removing it from the Handler ends the chain.
 */
package com.evnotro.kulbirjhinjer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public BlinkController(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starts the ticks; a second start does not run them twice. */
	public void start() {
		handler.removeCallbacks(loop);
		// The first tick comes half a second after start, not at once.
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
