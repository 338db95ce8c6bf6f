/*
 * Runs as an IntentService, so intents are handled one at a time on a worker thread and the index
 * file is read off the main thread.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME, registers the map read with AudioCacheService.registerCache
 * and broadcasts LOADED; or FILE_NOT_FOUND, or ERROR. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
	private static final String ACTION_LOADED = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_FILE_NOT_FOUND = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String ACTION_ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.quavero.laguostkoki2kecil.mp3ceria.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// registerCache runs only after read returns a map; a missing file, a read error or
			// bad JSON leaves the registration as it was.
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			result = ACTION_LOADED;
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it must be caught first for a missing
			// file to be told apart from a broken one.
			result = ACTION_FILE_NOT_FOUND;
		} catch (IOException e) {
			result = ACTION_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// Echoed back unchanged, or false when the request had no flag.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
