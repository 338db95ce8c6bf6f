package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 8).
public interface AudioCacheApi {
	interface CacheStatusListener {
		void onStatusChanged(String keyUri, CacheItem.CacheState status);
	}

	void setInCache(String keyUri, boolean inCache);

	boolean hasItem(String keyUri);

	boolean isCached(String keyUri);

	String getFilePath(String keyUri);

	void setCacheFilename(String filename);

	void mergeCacheFile(String filename);

	boolean deleteFromCache(String keyUri);
}
