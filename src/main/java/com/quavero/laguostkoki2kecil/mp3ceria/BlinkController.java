package com.quavero.laguostkoki2kecil.mp3ceria;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its blink step twice a second on the main thread between start() and stop().
 */
public class BlinkController {
	private static final long INTERVAL_MILLISECS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			blink.run();
			// It reposts itself until stop removes it.
			handler.postDelayed(this, INTERVAL_MILLISECS);
		}
	};

	public BlinkController(Runnable blink) {
		this.blink = blink;
	}

	public void start() {
		// Removing first keeps a second start from running two repeaters at double the rate.
		handler.removeCallbacks(repeater);
		// The first blink comes 500 ms after start, not at once.
		handler.postDelayed(repeater, INTERVAL_MILLISECS);
	}

	public void stop() {
		handler.removeCallbacks(repeater);
	}
}
