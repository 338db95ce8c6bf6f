package com.quavero.laguostkoki2kecil.mp3ceria;

/**
 * What the audio cache offers its clients: the index of downloaded tracks by their key uri, and
 * the index file it is kept in.
 */
public interface AudioCacheApi {
	/**
	 * Told the key's state each time a map changes that state or the key's in-cache flag.
	 */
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
