package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 8).
public class CacheItem {
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean downloaded;
	public String fileName;
	public CacheState state = CacheState.READY;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
