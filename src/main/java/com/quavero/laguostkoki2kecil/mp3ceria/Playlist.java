package com.quavero.laguostkoki2kecil.mp3ceria;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes. The screen
 * and the audio service share one instance, so it is only changed on the main thread.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** MANUAL is a user's request; AUTOMATIC is the end of a track, which repeats a single track. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public String id;
	public String name;
	public String author;
	public String artwork;
	public String description;
	public String genre;
	public String ownerClassName;
	/** The folder part of the name; asset tracks are found under assets/assetFolder/. */
	public String assetFolder;
	/**
	 * -1 means no current track. Every accessor treats an index outside the list as none.
	 */
	public int currentIndex = -1;
	public int currentPosition;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	/** The indexes of the tracks in a random play order, made by shuffle(); the list keeps its order. */
	private List<Integer> order;

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * The part before the last slash: "rock/Best" gives "rock". No slash, a slash only at the
	 * start, or null gives "".
	 */
	static String folderOf(String name) {
		int slash = (name != null) ? name.lastIndexOf('/') : -1;
		return (slash > 0) ? name.substring(0, slash) : "";
	}

	/**
	 * Throws when called off the main thread, because a shared playlist may only be changed there.
	 */
	public static void validateState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are changed on the main thread only");
		}
	}

	/** True when the track arrays hold an M3U entry, which expanding replaces by its tracks. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		// Only entries that both arrays hold are looked at, so arrays of unequal length do not
		// throw.
		int count = Math.min(types.length, resources.getStringArray(filesResId).length);
		for (int i = 0; i < count; i++) {
			// valueOf throws IllegalArgumentException for a name that is not an AudioItem.Type.
			if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrent(int index) {
		// An invalid index is never current: with currentIndex at -1, isCurrent(-1) is false.
		return isValidIndex(index) && (index == currentIndex);
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, not even a track whose uri is null.
			if ((uri != null) && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list is the list of the same id, whatever its tracks and their order. */
	public boolean isSameList(Playlist other) {
		// Two lists without an id are never the same list.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the play order, which in SHUFFLE mode is each list's own shuffled order rather
		// than the list order.
		if ((other == null) || (other.size() != size())) {
			return false;
		}
		for (int place = 0; place < items.size(); place++) {
			if (!items.get(trackAt(place)).isSameAs(other.items.get(other.trackAt(place)))) {
				return false;
			}
		}
		return true;
	}

	/** The same list with the same tracks in the same order. */
	public boolean matches(Object other) {
		return (other instanceof Playlist) && isSameList((Playlist) other) && hasSameOrder((Playlist) other);
	}

	/** Makes a random play order of the tracks, the current track first; the list keeps its order. */
	public void shuffle() {
		order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// Shuffled first; after that the current track is moved to the front.
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// The cast picks remove(Object), so the index value is removed rather than the element
			// at that place.
			order.remove((Integer) currentIndex);
			order.add(0, currentIndex);
		}
	}

	/** The index of the track that plays at that place: the shuffled order's while shuffleMode is SHUFFLE. */
	private int trackAt(int place) {
		// In SHUFFLE mode without an order this falls back to the list order. placeOf makes the
		// order the first time it is needed.
		return ((shuffleMode == ShuffleMode.SHUFFLE) && (order != null)) ? order.get(place) : place;
	}

	/** The place of the track in the play order, -1 for none; a shuffled list without an order gets one. */
	private int placeOf(int index) {
		// Making the order here puts the current track first, so shuffled play goes on from it.
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (order == null)) {
			shuffle();
		}
		for (int place = 0; place < items.size(); place++) {
			if (trackAt(place) == index) {
				return place;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order and returns false when there is none: past the
	 * last track only ALL_TRACKS starts again, and ONE_TRACK keeps the track when it ends by itself.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a track that ends by itself repeats, and a user's next still moves on. With no
		// valid current track, this falls through and moves.
		if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track placeOf gives -1, so the first track of the play order plays.
		int place = placeOf(currentIndex) + 1;
		if (place >= items.size()) {
			// When this returns false, currentIndex stays unchanged.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			place = 0;
		}
		currentIndex = trackAt(place);
		return true;
	}

	/**
	 * Moves to the previous track of the play order: before the first, ALL_TRACKS goes to the last,
	 * else it stays on the first.
	 */
	public void previous() {
		if (!items.isEmpty()) {
			// With no current track this is -2, which is handled like any place before the first.
			int place = placeOf(currentIndex) - 1;
			if (place < 0) {
				place = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
			}
			currentIndex = trackAt(place);
		}
	}

	/**
	 * Makes a playlist from resource arrays or, as the playlist managers use it, a cancellable task
	 * that expands the M3U entries of the arrays into their tracks.
	 */
	public static class PlaylistBuilder {
		/** The application, whose assets hold the M3U files; set by the screens' builders. */
		private static Context appContext;

		public String id;
		public String name;
		public String author;
		public String artwork;
		public String description;
		public String genre;
		public String ownerClassName;
		public LoadMode loadMode;
		public int currentIndex = -1;
		public int currentPosition;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile, so a cancel() from another thread is seen by the loop that adds the tracks.
		 */
		private volatile PlaylistFileTask.State state = PlaylistFileTask.State.PENDING;

		public PlaylistBuilder(Context context) {
			// Keeps the application context rather than the screen, so the static field keeps no
			// screen alive.
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name) {
			// Sets no context. Asset M3U files need a builder made from a context beforehand.
			this.id = id;
			this.name = name;
		}

		public boolean isPending() {
			return state == PlaylistFileTask.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFileTask.State.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFileTask.State.CANCELLED;
		}

		public void cancel() {
			state = PlaylistFileTask.State.CANCELLED;
		}

		/** Takes the entries as they are, M3U entries included. */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// The arrays are read by the same index, so titles, descriptions and types need at
			// least as many entries as files.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
			}
			return this;
		}

		/** Adds the entries, each M3U entry replaced by the tracks that it lists. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel that came first is kept: the state moves to RUNNING and DONE only while not
			// cancelled.
			if (!isCancelled()) {
				state = PlaylistFileTask.State.RUNNING;
			}
			// Cancelling stops between entries and lines. Tracks already added stay in the
			// builder.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
				if (type == AudioItem.Type.PLAYLIST) {
					addM3uTracks(files[i], descriptions[i]);
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			if (!isCancelled()) {
				state = PlaylistFileTask.State.DONE;
			}
			return this;
		}

		/** An M3U file that cannot be read adds no tracks. */
		private void addM3uTracks(String uri, String description) {
			// A throwaway item, made only to ask whether the uri is a web address.
			boolean web = new AudioItem(uri, null, null, AudioItem.Type.PLAYLIST).isWebUri();
			String title = null;
			AudioItem.Type type = AudioItem.Type.FILE;
			// A local M3U is an asset in the folder of the playlist's name.
			try (InputStream in = web ? new URL(uri).openStream() : appContext.getAssets().open(assetPath(folderOf(name), uri))) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				for (String line = reader.readLine(); (line != null) && !isCancelled(); line = reader.readLine()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// "#EXTINF:seconds,title"; a length of -1 is a stream.
						int comma = line.indexOf(',');
						// Everything after the first comma is the title, commas included:
						// "#EXTINF:215,A, B" gives "A, B".
						title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
						type = line.startsWith("#EXTINF:-1") ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE;
					} else if ((line.length() > 0) && !line.startsWith("#")) {
						String track = (web && (Uri.parse(line).getScheme() == null)) ? new URL(new URL(uri), line).toString() : line;
						// Without an #EXTINF title, the entry's own path is the title.
						items.add(new AudioItem(track, (title != null) ? title : line, description, type));
						// The title and type of an #EXTINF line apply only to the next entry.
						title = null;
						type = AudioItem.Type.FILE;
					}
				}
			} catch (IOException e) {
				// Tracks read before the failure stay in the list.
				e.printStackTrace();
			}
		}

		public Playlist build() {
			// A copy, so later changes to the builder do not reach the playlist.
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			// Without an id the name stands in as the id, so isSameList can still match.
			playlist.id = (id != null) ? id : name;
			playlist.name = name;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.genre = genre;
			playlist.ownerClassName = ownerClassName;
			playlist.assetFolder = folderOf(name);
			playlist.currentIndex = currentIndex;
			playlist.currentPosition = currentPosition;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}
	}

	static String assetPath(String folder, String uri) {
		// An empty or null folder gives the uri itself. ("rock", "a.mp3") gives "rock/a.mp3".
		return ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
	}

	/**
	 * Reads or writes a playlist file, JSON in the app's files folder, with the time it was
	 * written. A load is open() then read(); a save is write().
	 */
	public static class PlaylistFileTask {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFileTask() {
		}

		public PlaylistFileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		/** Reads the file and its timestamp. */
		public void open(Context context, String filename) throws IOException {
			// A task cancelled before it starts reads nothing and stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				for (String line = reader.readLine(); (line != null) && !isCancelled(); line = reader.readLine()) {
					text.append(line).append('\n');
				}
				// A cancel during reading leaves json unset, so read() is only for a task whose
				// open() finished.
				if (!isCancelled()) {
					json = new JSONObject(text.toString());
					// A missing timestamp throws JSONException, so the file fails as not a
					// playlist file.
					timestamp = json.getLong("timestamp");
				}
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/** Makes the playlist of the file that open() read. */
		public Playlist read(Context context) throws IOException {
			try {
				// A null field is left out on writing, because put with null removes the key.
				// optString with a null fallback reads it back as null.
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
				builder.author = json.optString("author", null);
				builder.artwork = json.optString("artwork", null);
				builder.description = json.optString("description", null);
				builder.genre = json.optString("genre", null);
				builder.ownerClassName = json.optString("ownerClassName", null);
				builder.currentIndex = json.optInt("currentIndex", -1);
				builder.currentPosition = json.optInt("currentPosition", 0);
				// Both modes are required; a missing or unknown name fails the whole file.
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// uri and type are required for each track; the other fields may be missing.
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null), track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					builder.items.add(item);
				}
				state = State.DONE;
				return builder.build();
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Not a playlist file", e);
			}
		}

		/** Writes the playlist with the time of writing. */
		public void write(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject file = new JSONObject();
				// The time of writing, which open() reads back as timestamp.
				file.put("timestamp", System.currentTimeMillis());
				file.put("id", playlist.id);
				file.put("name", playlist.name);
				file.put("author", playlist.author);
				file.put("artwork", playlist.artwork);
				file.put("description", playlist.description);
				file.put("genre", playlist.genre);
				file.put("ownerClassName", playlist.ownerClassName);
				file.put("currentIndex", playlist.currentIndex);
				file.put("currentPosition", playlist.currentPosition);
				file.put("repeatMode", playlist.repeatMode.name());
				file.put("shuffleMode", playlist.shuffleMode.name());
				JSONArray tracks = new JSONArray();
				// The list order is written but the shuffled order is not, so a loaded SHUFFLE
				// list makes a new order.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
						.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				file.put("items", tracks);
				out.write(file.toString().getBytes("UTF-8"));
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}
	}
}
