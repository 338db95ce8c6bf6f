package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 5).
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo();
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return "";
	}
}
