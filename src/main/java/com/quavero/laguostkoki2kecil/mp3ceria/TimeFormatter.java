package com.quavero.laguostkoki2kecil.mp3ceria;

import java.util.Locale;

public class TimeFormatter {
	/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
	public static String format(int millisecs) {
		// A negative value counts as 0. 3,725,000 ms gives "1:02:05".
		int seconds = Math.max(millisecs, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
