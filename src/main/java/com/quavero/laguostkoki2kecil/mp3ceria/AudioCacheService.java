/*
 * Runs an Android service that keeps an in-memory map of cached audio items. It persists that map
 * under a cache filename through separate loader, saver and updater services, and fetches missing
 * items through a FileDownloader service. Work goes out as intents that start those services, and
 * results come back as LocalBroadcastManager broadcasts to the four receivers registered in
 * onCreate; these update the current map and rebroadcast AudioCache actions to listeners. Shared
 * state is a static filename-to-map registry, the current map and filename, the latest save and
 * load names, change and save timestamps, and a download counter with a key set that decides when
 * the foreground ends. onCreate must run before anything else, since every send and receive goes
 * through the broadcast manager it sets.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this instance either by binding, through the binder returned from onBind, or by
 * starting it with one of the action intents handled in onStartCommand; both routes end up in the
 * same public methods below.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static registry of maps by cache filename, shared by every instance and created lazily by
	 * registerCache. It is a ConcurrentHashMap, which rejects null keys and values, so
	 * registerCache only puts a non-null map under a non-empty name and turns a null map into a
	 * removal.
	 */
	private static Map<String, AudioCacheMap> caches = null;
	/**
	 * Name of the file the active map belongs to; the empty string means no name has been chosen
	 * yet, which setCacheFilename treats as the case where in-memory entries are merged into the
	 * first file picked.
	 */
	private String currentFilename = "";
	/**
	 * A load to run once the save in progress reports back; the saver receiver starts it after any
	 * outcome, and startLoader clears it when it loads that name directly.
	 */
	private String pendingFilename = "";
	/**
	 * Name passed to the most recent saver start, or "" when none is outstanding; startSaver skips
	 * a second save of the same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFilename;
	/**
	 * Name passed to the most recent loader start, or "" when none is outstanding; startLoader
	 * skips a repeat of the same name, and the loader receiver clears it on a result for the
	 * current file, on cancel, on not-found and on error.
	 */
	private String loadingFilename;
	/**
	 * hasChanged compares lastChangeTime against lastSaveTime. On SAVED, lastSaveTime takes
	 * saveStartTime rather than the arrival time. Example: a save starts at 1000, an item changes
	 * at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000, which is below 1500, so the
	 * map still counts as changed.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private CacheStatusListener listener;
	/**
	 * Number of download requests holding the service in the foreground. Every path that ends a
	 * request decrements it and clamps it at zero. At zero the map is saved if it changed and the
	 * notification is removed with stopForeground(true).
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Keys with a download in flight; set to null rather than left empty whenever its last key is
	 * removed, so isDownloading treats null as an empty set.
	 */
	private Set<String> downloadingFiles;
	/**
	 * Handed to every map this service creates or adopts, so a deletion the map performs turns
	 * into a DELETED broadcast on success or an ERROR broadcast carrying the formatted message on
	 * failure.
	 */
	private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public void onDeleted(String keyUri, String filePath, boolean success) {
			if (success) {
				sendDeleted(keyUri, filePath);
			} else {
				String errorMsg = getString(R.string.unable_to_delete_file, filePath);
				sendErrorMessage(keyUri, errorMsg);
			}
		}
	};
	/**
	 * Instance initializers run in textual order, so cacheDeleteListener has to be declared above
	 * this line or the map would receive null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);
	LocalBroadcastManager broadcastManager;
	/**
	 * Stamps lastChangeTime on every status change, which is what makes saveIfChanged write the
	 * map later. It then broadcasts STATUS_CHANGE with the state's enum name and the key, and
	 * forwards to listener when one is set. It needs broadcastManager, so it must not fire before
	 * onCreate.
	 */
	private AudioCacheApi.CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String keyUri, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			//notify listeners
			final String action = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.STATUS_CHANGE";
			Intent intent = new Intent();
			intent.setAction(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.STATUS", status.name());
			intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILE", keyUri);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(keyUri, status);
			}
		}
	};

	/**
	 * Empty or null names are ignored; a null map removes the name's entry instead of storing it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map has been registered, or when the name has no
	 * map.
	 */
	public static AudioCacheMap cacheFor(String filename) {
		if (filename != null && filename.length() > 0) {
			return (caches != null) ? caches.get(filename) : null;
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder holding this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Saves the current map only when there are unsaved changes.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because every receiver registration below and every broadcast sent later goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; the id has to match the one
		// notificationBuilder passes, or download notifications would have no channel there. Low
		// importance, no badge, lights or vibration, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "audio_cache";
			android.app.NotificationChannel channel = new android.app.NotificationChannel(
				CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel),
				android.app.NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(
				Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A map equal to the shared EMPTY instance is replaced, so the status listener set next is
		// attached to a map owned by this service.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheDeleteListener);
		}
		// Without this listener, status changes would not mark the map changed and would not reach
		// broadcast listeners.
		cacheMap.statusListener = statusListener;
		// Each receiver is registered at most once, guarded by its null check. The action strings
		// must match those the helper service broadcasts, and all four filters also require
		// CATEGORY_DEFAULT.
		if (downloaderReceiver == null) {
			final String DOWNLOADED = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.DOWNLOADED";
			final String DOWNLOADING = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.DOWNLOADING";
			final String PROGRESS = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.PROGRESS";
			final String ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.ERROR";
			final String CANCELLED = "com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.CANCELLED";
			IntentFilter filter = new IntentFilter(DOWNLOADED);
			filter.addAction(DOWNLOADING);
			filter.addAction(PROGRESS);
			filter.addAction(CANCELLED);
			filter.addAction(ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			final String SAVED = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheSaver.broadcast.SAVED";
			final String CANCELLED = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheSaver.broadcast.CANCELLED";
			final String ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheSaver.broadcast.ERROR";
			IntentFilter filter = new IntentFilter(SAVED);
			filter.addAction(CANCELLED);
			filter.addAction(ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save marked as outstanding, so the first startSaver call is not
				// skipped.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			final String LOADED = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.LOADED";
			final String CANCELLED = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.CANCELLED";
			final String FILE_NOT_FOUND = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			final String ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.ERROR";
			IntentFilter filter = new IntentFilter(LOADED);
			filter.addAction(FILE_NOT_FOUND);
			filter.addAction(CANCELLED);
			filter.addAction(ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Likewise starts with no load marked as outstanding.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			final String SAVED = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheUpdater.broadcast.SAVED";
			final String CANCELLED = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheUpdater.broadcast.CANCELLED";
			final String ERROR = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheUpdater.broadcast.ERROR";
			IntentFilter filter = new IntentFilter(SAVED);
			filter.addAction(CANCELLED);
			filter.addAction(ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) { // Called when the last client unbinds from this
		return true; // so we get onRebind notifications
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START action only brings the service up, and SET_ITEM does nothing here. An action
		// matching none of the branches is ignored.
		String action = intent.getAction();
		if (action.equals("com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.action.START")) {
			//do nothing
		} else if (action.equals("com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME");
			// With no name in the intent, the current file is used. If both are empty, saveFile
			// reaches startSaver, which ignores an empty name.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save always starts; with it, the save runs only when a
			// status change came after the last completed save.
			if (!onlyIfChanged || hasChanged()) {
				saveFile(filename);
			}
		} else if (action.equals("com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// startLoader ignores an empty name and a name whose load is already outstanding.
			startLoader(filename);
		} else if (action.equals("com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.action.SET_ITEM")) {
			//nothing to do
		} else if (action.equals("com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.action.DOWNLOAD")) {
			String keyUri = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY_INTENT");
			download(keyUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.action.DELETE")) {
			String keyUri = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI");
			deleteFromCache(keyUri);
		}
		return Service.START_NOT_STICKY; // won't automatically get restarted
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * This setter and the next two forward to the current map and do nothing once onDestroy has
	 * set it to null.
	 */
	public void setProgress(String keyUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(keyUri, progress);
		}
	}

	public void setStatus(String keyUri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(keyUri, status);
		}
	}

	@Override
	public void setInCache(String keyUri, boolean inCache) {
		if (cacheMap != null) {
			cacheMap.setInCache(keyUri, inCache);
		}
	}

	/**
	 * The path of the cache file of that name in the cache's directory, or "" once the service is
	 * gone.
	 */
	public String getCachePath(String fileName) {
		String path = "";
		if (cacheMap != null) {
			path = new File(cacheMap.getDirectory(), fileName).getPath();
		}
		return path;
	}

	/** Saves the item's playback position. */
	public void setPosition(String keyUri, int position) {
		if (cacheMap != null) {
			cacheMap.setPosition(keyUri, position);
		}
	}

	/**
	 * After onDestroy this returns CacheItem.empty() instead of null.
	 */
	public CacheItem getItem(String keyUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(keyUri);
		}
		return CacheItem.empty();
	}

	@Override
	public boolean hasItem(String keyUri) {
		boolean inCache = false;
		if (cacheMap != null) {
			inCache = cacheMap.hasKey(keyUri);
		}
		return inCache;
	}

	@Override
	public boolean isCached(String keyUri) {
		boolean found = false;
		if (cacheMap != null) {
			found = cacheMap.isCached(keyUri);
		}
		return found;
	}

	@Override
	public String getFilePath(String keyUri) {
		String filename = "";
		if (cacheMap != null) {
			filename = cacheMap.getFilePath(keyUri);
		}
		return filename;
	}

	/**
	 * Switches the active map to the one registered for filename. If none is registered, a new
	 * map is made and registered and a load is started; otherwise the registered map takes over
	 * the listeners. Either way, when doMerge is set, the new map absorbs the entries of the map
	 * being replaced.
	 */
	private void setCurrentFile(String filename, boolean doMerge) {
		AudioCacheMap newCache = cacheFor(filename);
		if (newCache == null) {
			AudioCacheMap oldCache = cacheMap;
			cacheMap = new AudioCacheMap(cacheDeleteListener);
			if (doMerge && oldCache != null) {
				cacheMap.mergeFrom(oldCache);
			}
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			// The new map is registered before its load starts, so later cacheFor lookups of this
			// name find this instance rather than building another.
			startLoader(filename);
		} else {
			newCache.deleteListener = cacheDeleteListener;
			newCache.statusListener = statusListener;
			// Merging is skipped when the registered map already is the current one, so a map is
			// never merged into itself.
			if (doMerge && cacheMap != null && newCache != cacheMap) {
				newCache.mergeFrom(cacheMap);
			}
			cacheMap = newCache;
		}
		currentFilename = filename;
	}

	@Override
	public void setCacheFilename(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				registerCache(currentFilename, cacheMap);
				saveFile(currentFilename);
			}
			setCurrentFile(filename, false);
		}
	}

	@Override
	public void mergeCacheFile(String filename) {
		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			boolean knownToNotExist = false;
			if (prefs != null) {
				knownToNotExist = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!knownToNotExist && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME", filename);
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Writes "notfound_" plus the name into the same preferences file mergeCacheFile reads, so a
	 * merge request for that name is skipped from then on. apply() writes asynchronously.
	 */
	private static void markNotFound(Context ctx, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Built once and reused, so settings made for one notification carry into the next build
	 * unless overwritten. download resets only the content text, so a progress bar set by an
	 * earlier PROGRESS broadcast stays on the builder.
	 */
	private NotificationCompat.Builder notificationBuilder() {
		if (notificationBuilder == null) {
			Context appCtx = getApplicationContext();
			String channelId = "audio_cache";
			notificationBuilder = new NotificationCompat.Builder(appCtx, channelId)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
				
		}
		return notificationBuilder;
	}

	boolean isDownloading(String keyUri) {
		return downloadingFiles != null && keyUri != null && downloadingFiles.contains(keyUri);
	}

	/**
	 * ArraySet keeps one entry per key, so tracking a key twice, as download and the DOWNLOADING
	 * broadcast both do, still leaves a single entry.
	 */
	private void trackDownload(String keyUri) {
		if (downloadingFiles == null) {
			downloadingFiles = new ArraySet<String>();
		}
		downloadingFiles.add(keyUri);
	}

	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Puts the key under the FILE extra and the text under ERROR_MESSAGE.
	 */
	void sendErrorMessage(String keyUri, String message) {
		final String action = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILE", keyUri);
		broadcastManager.sendBroadcast(intent);
	}

	void sendDeleted(String keyUri, String path) {
		final String action = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.DELETED";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI", keyUri);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error broadcast with an empty FILE extra and no message, used when there is no key or text
	 * to report.
	 */
	void sendError() {
		final String action = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the given name under the FILENAME extra; the callers pass cache filenames for
	 * cancelled saves and loads.
	 */
	void sendCancelled(String keyUri) {
		final String action = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.CANCELLED";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME", keyUri);
		broadcastManager.sendBroadcast(intent);
	}

	void sendDownloaded(String keyUri, String path) {
		final String action = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.DOWNLOADED";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI", keyUri);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void sendLoaded(String keyUri) {
		final String action = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.LOADED";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME", keyUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Goes through startSaver, so the empty-name, null-map and already-saving checks apply to
	 * every save.
	 */
	private void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	void startLoader(String filename) {
		// loadingFilename is recorded before the service starts, so a second request for the same
		// name during the load is dropped.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	private void startSaver(String filename, AudioCacheMap cache) {
		// Registering the map under the name before the start makes cacheFor(filename) return this
		// map from then on. saveStartTime is taken here so SAVED credits only changes made before
		// this point. ContextCompat starts it as a foreground service on API 26 and up.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	public boolean download(String keyUri) {
		return download(keyUri, false, false, null);
	}

	/**
	 * A key already tracked returns true at once without touching the counter. Otherwise the
	 * counter is raised and every path below either hands it on to a download in flight or lowers
	 * it again. Example: counter 0, item already on disk: it goes to 1, back to 0, the map is
	 * saved if changed and the foreground ends.
	 */
	public boolean download(final String keyUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
		boolean result = false;
		if (isDownloading(keyUri)) {
			return true;
		}
		// The service enters the foreground before any check so the download notification exists
		// at once; a request that starts no download leaves it again below.
		Notification notification = notificationBuilder().setContentText("").build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		if (cacheMap != null && keyUri != null && keyUri.length() > 0) {
			// overwrite only decides whether a cached copy may be reused. If the map says cached
			// but the file is gone, the code falls through and downloads again.
			if (!overwrite && cacheMap.isCached(keyUri)) {
				String filePath = cacheMap.getFilePath(keyUri);
				File cachedFile = new File(filePath);
				if (cachedFile.exists()) {
					cacheMap.setStatus(keyUri, CacheItem.CacheState.READY);
					//notify listeners that this item is already cached
					final String action = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.ALREADY_IN_CACHE";
					Intent intent = new Intent();
					intent.setAction(action);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI", keyUri);
					intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(intent);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}
			// Without a network the item keeps its previous status and false is returned.
			boolean networkAvailable = NetworkCheck.isAvailable();
			if (networkAvailable) {
				cacheMap.setStatus(keyUri, CacheItem.CacheState.QUEUED);
				File downloadPath = new File(cacheMap.getDirectory());
				// The cache directory is created if missing, and the new path is stored on the
				// item before the downloader starts, so TO_PATH matches what the map records.
				downloadPath.mkdirs();
				String downloadFilePath = cacheMap.newFilePath(keyUri);
				cacheMap.setFilePath(keyUri, downloadFilePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI", keyUri);
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TO_PATH", cacheMap.getFilePath(keyUri));
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file active now. If the current file changes
				// before it finishes, the result is handed to AudioCacheUpdater for that file
				// instead of the current map.
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets OVERWRITE false here, and each download writes to the
				// fresh path from newFilePath.
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				trackDownload(keyUri);
				result = true;
			}
		}
		if (!result) {
			activeDownloads--;
			if (activeDownloads <= 0) {
				activeDownloads = 0;
				saveIfChanged();
				stopForeground(true);
			}
		}
		return result;
	}

	public void cancelDownload(String keyUri) {
		if (cacheMap != null && keyUri != null && keyUri.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(keyUri);
			// Only queued or downloading items get a cancel request. The downloader's CANCELLED
			// broadcast later sets the status and releases the foreground hold.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI", keyUri);
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	@Override
	public boolean deleteFromCache(final String keyUri) {
		boolean result = false;
		if (cacheMap != null && keyUri != null && keyUri.length() > 0) {
			boolean hasNetwork = NetworkCheck.isAvailable();
			if (hasNetwork) {
				boolean inCache = cacheMap.isCached(keyUri);
				if (inCache) {
					final String localPath = cacheMap.getFilePath(keyUri);
					if (localPath != null && localPath.length() > 0) {
						File localFile = new File(localPath);
						if (localFile.exists()) {
							// The callback keeps the map of the request, as onDestroy clears the
							// field.
							final AudioCacheMap map = cacheMap;
							FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onComplete(boolean success) {
									if (success) {
										map.setInCache(keyUri, false);
										map.setStatus(keyUri, CacheItem.CacheState.READY);
										sendDeleted(keyUri, localPath);
									} else {
										String errorMsg = getString(R.string.unable_to_delete_file, localPath);
										sendErrorMessage(keyUri, errorMsg);
									}
								}
							});
							deleter.execute(localPath);
							result = true;
						} else {
							cacheMap.setInCache(keyUri, false);
							cacheMap.setStatus(keyUri, CacheItem.CacheState.READY);
							result = true;
						}
					} else {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * currentCache is true when the download was tagged with the current file. Events for other
	 * files still update the current map when it holds the key, and only DOWNLOADED also forwards
	 * them to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUDIO_CACHE_FILENAME");
			boolean currentCache = (filename != null && filename.equals(currentFilename));
			if ("com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String keyUri = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI");
				if (keyUri != null && keyUri.length() > 0) {
					if (currentCache || cacheMap.hasKey(keyUri)) {
						String localPath = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TO_PATH");
						//set current status of file in cache
						cacheMap.setStatus(keyUri, CacheItem.CacheState.DOWNLOADING);
						// Tracks the key even for downloads this instance did not start, but does
						// not raise activeDownloads.
						trackDownload(keyUri);
						//notify listeners that this item is downloading
						final String sendAction = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.DOWNLOADING";
						Intent notify = new Intent();
						notify.setAction(sendAction);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						notify.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI", keyUri);
						notify.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TO_PATH", localPath);
						broadcastManager.sendBroadcast(notify);
					}
				}
			}
			// A separate if rather than else-if, harmless because each broadcast carries one
			// action.
			if ("com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String keyUri = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI");
				if (keyUri != null && keyUri.length() > 0) {
					if (currentCache || cacheMap.hasKey(keyUri)) {
						String localPath = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TO_PATH");
						//set current status of file in cache
						cacheMap.setInCache(keyUri, true);
						cacheMap.setStatus(keyUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// Computed before the key is removed from downloadingFiles, since removal
						// would make isDownloading return false.
						boolean isForeground = currentCache || isDownloading(keyUri);
						if (downloadingFiles != null) {
							downloadingFiles.remove(keyUri);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						sendDownloaded(keyUri, localPath);
						if (isForeground) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the current map also held the key and was updated above. The
					// updater service writes the result into the named cache file, which is not
					// loaded, and receives all of the downloader's extras plus the name, key and
					// path.
					if (!currentCache) {
						//this download is not for the current cache, so update
						//its cache file in the background
						String localPath = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TO_PATH");
						if (filename != null && filename.length() > 0
							&& keyUri != null && keyUri.length() > 0
							&& localPath != null && localPath.length() > 0) {
							Context appCtx = getApplicationContext();
							Intent updateIntent = new Intent("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheUpdater.action.SET_DOWNLOADED", null, appCtx, AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.KEY", keyUri);
							updateIntent.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.PATH", localPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String keyUri = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI");
				if (keyUri != null && keyUri.length() > 0) {
					if (currentCache || cacheMap.hasKey(keyUri)) {
						long progress = intent.getLongExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TOTAL_BYTES", 0);
						String localPath = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.TO_PATH");
						// The notification shows only the last path segment: "/x/y/song.mp3" gives
						// "song.mp3". A backslash is searched only when there is no forward slash.
						String displayName = "";
						if (localPath != null) {
							displayName = localPath;
							int lastSlash = displayName.lastIndexOf('/');
							if (lastSlash < 0) {
								lastSlash = displayName.lastIndexOf('\\');
							}
							if (lastSlash >= 0) {
								displayName = displayName.substring(lastSlash + 1);
							}
						}
						// Byte counts are passed straight to setProgress as the maximum and the
						// current value, reusing the shared builder and notification id, so the
						// one download notification is updated in place.
						Notification notification = notificationBuilder().setContentText(displayName)
							.setProgress((int)totalBytes, (int)progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String keyUri = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI");
				if (keyUri != null && keyUri.length() > 0) {
					if (currentCache || cacheMap.hasKey(keyUri)) {
						//set current status of file in cache
						cacheMap.setStatus(keyUri, CacheItem.CacheState.CANCELLED);
					}
					// The foreground hold is released when the download was tagged with the
					// current file or its key is tracked, even if the map lacks the key.
					boolean isForeground = currentCache || isDownloading(keyUri);
					if (isForeground) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(keyUri);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.quavero.laguostkoki2kecil.mp3ceria.FileDownloader.broadcast.ERROR".equals(action)) {
				String keyUri = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FROM_URI");
				if (keyUri != null && keyUri.length() > 0) {
					// With no message in the broadcast, a generic error without a file is sent
					// instead.
					if (currentCache || cacheMap.hasKey(keyUri)) {
						//set current status of file in cache
						cacheMap.setStatus(keyUri, CacheItem.CacheState.ERROR);
						String errorMsg = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.ERROR_MESSAGE");
						if (errorMsg != null && errorMsg.length() > 0) {
							final String sendAction = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.ERROR";
							Intent notify = new Intent();
							notify.setAction(sendAction);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							notify.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILE", errorMsg);
							broadcastManager.sendBroadcast(notify);
						} else {
							sendError();
						}
					}
					boolean isForeground = currentCache || isDownloading(keyUri);
					if (isForeground) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(keyUri);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME");
				// Save results for any name other than the one in progress are ignored. After any
				// outcome a pending load waits for the save so it reads the file as written. Only
				// the changes made before the save started count as saved.
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = saveStartTime;
					//notify listeners that the cache was saved
					final String sendAction = "com.quavero.laguostkoki2kecil.mp3ceria.AudioCache.broadcast.SAVED";
					Intent notify = new Intent();
					notify.setAction(sendAction);
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notify);
					savingFilename = "";
					// The pending name is cleared after startLoader, so it does not stay set even
					// when startLoader skipped it as already loading.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Results of loader runs. Merge requests started by mergeCacheFile are told apart by the
	 * MERGE_AND_DELETE extra. Plain loads are acted on only for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean loaded = false;
						// Results for the current file are not merged, since that would fold the
						// map into its own source.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap newMap = cacheFor(filename);
							if (newMap != null) {
								newMap.deleteListener = cacheDeleteListener;
								newMap.statusListener = statusListener;
								if (newMap != cacheMap && cacheMap != null) {
									// The loaded map absorbs the current entries and becomes
									// current, so current entries are added to those read from the
									// merged file.
									newMap.mergeFrom(cacheMap);
								}
								cacheMap = newMap;
								// The merged map is stored under the current name, not the loaded
								// one. The loaded name is then removed from the registry, its file
								// in the app's files directory is deleted, and it is marked not
								// found so mergeCacheFile never requests it again.
								registerCache(currentFilename, cacheMap);
								//the merged cache file is no longer needed
								File mergedFile = getFileStreamPath(filename);
								String mergedPath = mergedFile.getAbsolutePath();
								if (mergedFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean success) {
										}
									}).execute(mergedPath);
								}
								markNotFound(AudioCacheService.this, filename);
								if (caches != null) {
									caches.remove(filename);
								}
								loaded = true;
							}
						}
						if (loaded) {
							// Marks the map changed so the next saveIfChanged writes the merged
							// result to the current file.
							lastChangeTime = System.currentTimeMillis();
							//notify listeners that the cache was loaded
							sendLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// Adopts the map registered under this name and merges in whatever was in
						// memory before, unless they are the same object.
						setCurrentFile(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						// Marked as changed so the loaded and merged state is saved later.
						lastChangeTime = System.currentTimeMillis();
						//notify listeners that the cache was loaded
						sendLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// A missing file for a merge request is recorded so mergeCacheFile stops asking
				// for it. For a normal load it is reported only if it is the load being tracked.
				String filename = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					sendError();
					loadingFilename = "";
				}
			} else if ("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.MERGE_AND_DELETE", false);
				// Errors in merge requests are ignored; a normal load error is reported only for
				// the tracked load.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					sendError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Results of AudioCacheUpdater runs started for downloads tagged with a non-current cache
	 * file. Each outcome releases the foreground hold only if the key is still tracked. Only SAVED
	 * also fires autoplay and broadcasts DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.KEY");
				if (key != null && key.length() > 0) {
					String refPath = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// Read before the key is removed, because removing it would make isDownloading
					// false.
					boolean isForeground = isDownloading(key);
					if (isForeground) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
					}
					// Sent whether or not the key was tracked, using the path the updater reports
					// back.
					sendDownloaded(key, refPath);
					if (isForeground) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isForeground = isDownloading(key);
					if (isForeground) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.quavero.laguostkoki2kecil.mp3ceria.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.quavero.laguostkoki2kecil.mp3ceria.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isForeground = isDownloading(key);
					if (isForeground) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
