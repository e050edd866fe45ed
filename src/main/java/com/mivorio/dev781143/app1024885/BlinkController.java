/*
 * Runs a caller's Runnable every 500 ms on the main looper: loop runs the tick, then posts itself
 * again. start() and stop() both first remove any pending post of loop, so repeated start() calls
 * do not stack a second chain.
 */
package com.mivorio.dev781143.app1024885;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread, e.g. to blink the time label while paused.
 */
public class BlinkController {
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// The next tick is posted only after tick.run() returns, so a slow tick pushes later
			// ticks back.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(final Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a second start restarts the pace instead of adding a tick. */
	public void start() {
		handler.removeCallbacks(loop);
		// The first tick comes 500 ms after start, not at once.
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
