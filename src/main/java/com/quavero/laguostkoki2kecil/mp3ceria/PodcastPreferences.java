/*
 * Reads the playback source from this class's private preferences, giving STREAM when none is
 * stored.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import android.content.Context;

public class PodcastPreferences {
	private static final String PREFS_NAME = "com.quavero.laguostkoki2kecil.mp3ceria.PodcastPreferences";

	public static PlaybackSource getPlaybackSource(Context context) {
		String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("PLAYBACK_SOURCE", PlaybackSource.STREAM.name());
		// valueOf throws IllegalArgumentException for a stored name that matches no constant.
		return PlaybackSource.valueOf(name);
	}
}
