package com.quavero.laguostkoki2kecil.mp3ceria;

/**
 * One entry of the cache index: whether its file is downloaded, the file's name in the cache's
 * directory, its state, the download progress and the saved playback position.
 */
public class CacheItem {
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean downloaded;
	public String fileName;
	/**
	 * A new entry is not downloaded, is READY, and has progress and position at 0.
	 */
	public CacheState state = CacheState.READY;
	public int progress;
	public int position;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
