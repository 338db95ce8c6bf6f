package com.quavero.laguostkoki2kecil.mp3ceria;

/** Where a web track is played from: streamed from its address. */
public enum PlaybackSource {
	/**
	 * The only value, and the fallback of PodcastPreferences.
	 */
	STREAM
}
