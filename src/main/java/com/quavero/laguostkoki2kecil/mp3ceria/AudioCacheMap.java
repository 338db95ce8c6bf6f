package com.quavero.laguostkoki2kecil.mp3ceria;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: a CacheItem for each key uri. Every cached file lives in one directory, so an
 * item keeps only its file's name. Changes of an item's state or of its in-cache flag go to
 * statusListener; a file that an item no longer uses is deleted and reported to deleteListener.
 * The methods are synchronized because the saver and the updater use maps on their own threads.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDeleted(String keyUri, String filePath, boolean success);
	}

	/**
	 * Has no delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public AudioCacheApi.CacheStatusListener statusListener;
	public CacheDeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads the index file of that name from the app's files dir; a missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		StringBuilder text = new StringBuilder();
		try (Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
			char[] buffer = new char[4096];
			// Reads until read returns -1 at the end of the file.
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.append(buffer, 0, n);
			}
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(text.toString());
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.downloaded = entry.optBoolean("downloaded");
				// A missing name reads as null, which getFilePath treats as no file.
				item.fileName = entry.optString("fileName", null);
				// An unknown state throws IllegalArgumentException and a missing one throws
				// JSONException; both make the whole read fail as an IOException.
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				// A missing progress or position reads as 0.
				item.progress = entry.optInt("progress");
				item.position = entry.optInt("position");
				map.items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	/** Writes the index, as JSON, to the file of that name in the app's files dir. */
	synchronized void write(Context context, String filename) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// org.json drops a key put with a null value, so an item without a file name is
				// written without "fileName".
				json.put(entry.getKey(), new JSONObject()
					.put("downloaded", item.downloaded)
					.put("fileName", item.fileName)
					.put("state", item.state.name())
					.put("progress", item.progress)
					.put("position", item.position));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces the whole file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Creates an entry on demand. setPosition uses get instead, so it never adds a key.
	 */
	private CacheItem item(String keyUri) {
		CacheItem item = items.get(keyUri);
		if (item == null) {
			item = new CacheItem();
			items.put(keyUri, item);
		}
		return item;
	}

	private void statusChanged(String keyUri, CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(keyUri, item.state);
		}
	}

	public synchronized void setProgress(String keyUri, int progress) {
		item(keyUri).progress = progress;
	}

	public synchronized void setPosition(String keyUri, int position) {
		CacheItem item = items.get(keyUri);
		if (item != null) {
			item.position = position;
		}
	}

	public synchronized void setStatus(String keyUri, CacheItem.CacheState status) {
		CacheItem item = item(keyUri);
		// The listener hears only real changes; setting the same state again is silent.
		if (item.state != status) {
			item.state = status;
			statusChanged(keyUri, item);
		}
	}

	public synchronized CacheItem.CacheState getStatus(String keyUri) {
		CacheItem item = items.get(keyUri);
		// An unknown key reports READY.
		return (item != null) ? item.state : CacheItem.CacheState.READY;
	}

	public synchronized void setInCache(String keyUri, boolean inCache) {
		CacheItem item = item(keyUri);
		if (item.downloaded != inCache) {
			item.downloaded = inCache;
			statusChanged(keyUri, item);
		}
	}

	public synchronized CacheItem getItem(String keyUri) {
		CacheItem item = items.get(keyUri);
		// An unknown key gives CacheItem.empty(), never null.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean hasKey(String keyUri) {
		return items.containsKey(keyUri);
	}

	public synchronized boolean isCached(String keyUri) {
		CacheItem item = items.get(keyUri);
		return (item != null) && item.downloaded;
	}

	/** The full path of the key's file, or "" when it has none. */
	public synchronized String getFilePath(String keyUri) {
		CacheItem item = items.get(keyUri);
		// A null name and an empty name both give "".
		if ((item == null) || (item.fileName == null) || (item.fileName.length() == 0)) {
			return "";
		}
		return new File(getDirectory(), item.fileName).getPath();
	}

	/** Gives the key the file at path, in getDirectory(); the key's previous file is deleted. */
	public synchronized void setFilePath(final String keyUri, String path) {
		final String oldPath = getFilePath(keyUri);
		item(keyUri).fileName = new File(path).getName();
		// The old file is deleted only when it exists and differs from the new path; setting the
		// same name again keeps it.
		if ((oldPath.length() > 0) && !oldPath.equals(getFilePath(keyUri)) && new File(oldPath).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onComplete(boolean success) {
					// The listener is read when the delete ends, not when it starts.
					if (deleteListener != null) {
						deleteListener.onDeleted(keyUri, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}

	/**
	 * A path in getDirectory() for a new download of the key: the uri's last segment, numbered
	 * when a file or another item already has that name, so no download overwrites a file.
	 */
	public synchronized String newFilePath(String keyUri) {
		String name = Uri.parse(keyUri).getLastPathSegment();
		// Every character that is not a word character, a dot or a hyphen becomes "_", e.g. "my
		// song.mp3" becomes "my_song.mp3". A uri with no path segment gives "audio".
		name = (name != null) ? name.replaceAll("[^\\w.-]", "_") : "audio";
		File file = new File(getDirectory(), name);
		// Tries "1_my_song.mp3", then "2_my_song.mp3" and so on, until neither a file nor an item
		// has the name.
		for (int n = 1; file.exists() || isTaken(file.getName()); n++) {
			file = new File(getDirectory(), n + "_" + name);
		}
		return file.getPath();
	}

	private boolean isTaken(String fileName) {
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The "audio_cache" folder of the app's cache dir. A map has no context of its own, so it
	 * takes the application's, which NetworkCheck holds.
	 */
	public String getDirectory() {
		// NetworkCheck.context is set in AudioApplication.onCreate.
		return new File(NetworkCheck.context.getCacheDir(), "audio_cache").getPath();
	}

	/** Takes every entry of other; where both have a key, other's entry wins. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		// Copies under other's lock and then writes under this map's lock, never holding both, so
		// two maps merging into each other can't deadlock. The CacheItem objects themselves end up
		// shared by both maps.
		synchronized (other) {
			entries = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}
}
