package com.quavero.laguostkoki2kecil.mp3ceria;

/** Hears a file's tags, on the main thread. */
public interface TrackInfoListener {
	/** trackInfo is null when the file's tags cannot be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
