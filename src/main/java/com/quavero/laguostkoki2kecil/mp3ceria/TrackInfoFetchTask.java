package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 6).
public class TrackInfoFetchTask {
	public interface TrackInfoCallback {
		void onStreamInfo(StreamInfo streamInfo);

		void onError(String html, int errorCode);
	}
}
