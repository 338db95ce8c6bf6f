package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered for FILENAME (AudioCacheService.cacheFor) to the file of that
 * name, then broadcasts SAVED, or ERROR, with the name.
 */
public class AudioCacheSaver extends IntentService {
	private static final String ACTION_SAVED = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheSaver.broadcast.SAVED";
	private static final String ACTION_ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheSaver.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The small notification of the cache's file writers, which are started as foreground
	 * services. Its channel is the one AudioCacheService makes.
	 */
	static Notification notification(Context context) {
		// The channel id must match the channel that AudioCacheService makes.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_audio_cache))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start by startForegroundService must be answered by startForeground.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A name with no registered map is answered with ERROR.
		AudioCacheMap cache = AudioCacheService.cacheFor(filename);
		String result = ACTION_ERROR;
		if (cache != null) {
			try {
				cache.write(this, filename);
				result = ACTION_SAVED;
			} catch (IOException e) {
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Echoed back, so listeners can tell which index was saved.
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
