package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a download that finished under another cache file than the service's current one into
 * that file (AUDIO_CACHE_FILENAME): the item KEY is in cache with the file PATH. It broadcasts
 * SAVED, or ERROR, with all the extras it got, so AUTOPLAY and AUTOPLAY_INTENT come back.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Only SET_DOWNLOADED is handled; any other action returns with no broadcast.
	 */
	private static final String ACTION_SET_DOWNLOADED = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String ACTION_SAVED = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheUpdater.broadcast.SAVED";
	private static final String ACTION_ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheUpdater.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quavero.laguostkoki2kecil.mp3ceria.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.quavero.laguostkoki2kecil.mp3ceria.extra.KEY";
	private static final String EXTRA_PATH = "com.quavero.laguostkoki2kecil.mp3ceria.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start by startForegroundService must be answered by startForeground.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		// Stays SAVED unless reading or writing the index throws an IOException.
		String result = ACTION_SAVED;
		try {
			// A map still registered for the file is the one updated, or its next save would
			// undo this.
			AudioCacheMap cache = AudioCacheService.cacheFor(filename);
			if (cache == null) {
				try {
					cache = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// No index file yet: the item goes into a new map, and the write below creates
					// the file under that name.
					cache = new AudioCacheMap(null);
				}
			}
			// Path, in-cache flag and state are all set before the single write, so the file gets
			// all three or none.
			cache.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
			cache.setInCache(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.write(this, filename);
		} catch (IOException e) {
			result = ACTION_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The action is replaced, but every request extra is copied, so receivers match on SAVED
		// or ERROR and still read KEY, PATH and the autoplay extras.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
