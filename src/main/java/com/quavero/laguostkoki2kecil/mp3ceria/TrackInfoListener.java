package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 6).
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
