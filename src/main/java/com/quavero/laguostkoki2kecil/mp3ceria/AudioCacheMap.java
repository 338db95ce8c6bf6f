package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 8).
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDeleted(String keyUri, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public AudioCacheApi.CacheStatusListener statusListener;
	public CacheDeleteListener deleteListener;

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setProgress(String keyUri, int progress) { }
	public void setStatus(String keyUri, CacheItem.CacheState status) { }
	public CacheItem.CacheState getStatus(String keyUri) { return CacheItem.CacheState.READY; }
	public void setInCache(String keyUri, boolean inCache) { }
	public CacheItem getItem(String keyUri) { return CacheItem.empty(); }
	public boolean hasKey(String keyUri) { return false; }
	public boolean isCached(String keyUri) { return false; }
	public String getFilePath(String keyUri) { return ""; }
	public void setFilePath(String keyUri, String path) { }
	public String newFilePath(String keyUri) { return ""; }
	public String getDirectory() { return ""; }
	public void mergeFrom(AudioCacheMap other) { }
}
