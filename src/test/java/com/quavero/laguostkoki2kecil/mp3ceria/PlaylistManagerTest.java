/*
 * Drives the playlist manager services of both screens through the table MANAGERS, starting them
 * with intents whose action and extra names are built from each screen's name. listen collects a
 * manager's result broadcasts into received, and send starts one request, runs the host until one
 * of that manager's broadcasts follows it, and reduces that broadcast to "ACTION STATUS" text.
 * Each test loops over both managers, so received keeps growing across the loop and every lookup
 * either skips earlier entries or filters by full action name.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist managers' jobs, driven by service intents as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra key, both those that send writes and the STATUS extra that it reads
	 * back.
	 */
	private static final String EXTRA = "com.quavero.laguostkoki2kecil.mp3ceria.PlaylistManager.extra.";

	/** One screen's manager. */
	private static class Manager {
		/**
		 * The screen's name is used in four places: the action prefix, the asset folder, the
		 * resource array prefix and the saved file's prefix.
		 */
		final String screen;
		final Class<?> service;
		final Class<? extends Activity> screenClass;
		/**
		 * Static getter and setter of the manager's current playlist, so a test can seed the state
		 * the service works on and inspect its result.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;

		Manager(String screen, Class<?> service, Class<? extends Activity> screenClass, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
			this.screen = screen;
			this.service = service;
			this.screenClass = screenClass;
			this.current = current;
			this.setCurrent = setCurrent;
		}

		String action(String name) {
			// For example, screen "Audio356551" and name "action.SAVE" give
			// "com.quavero.laguostkoki2kecil.mp3ceria.Audio356551.PlaylistManager.action.SAVE"; an
			// empty name gives the prefix that send uses to match any of this manager's
			// broadcasts.
			return "com.quavero.laguostkoki2kecil.mp3ceria." + screen + ".PlaylistManager." + name;
		}
	}

	/**
	 * Every test runs both rows in order; readStatus and isLoadingOrExpanding pick by class, and
	 * their else branch is Audio361878's.
	 */
	private static final Manager[] MANAGERS = {
		new Manager("Audio356551", Audio356551_PlaylistManager.class, Audio356551.class, Audio356551_PlaylistManager::getCurrentPlaylist, Audio356551_PlaylistManager::setCurrentPlaylist),
		new Manager("Audio361878", Audio361878_PlaylistManager.class, Audio361878.class, Audio361878_PlaylistManager::getCurrentPlaylist, Audio361878_PlaylistManager::setCurrentPlaylist),
	};

	/**
	 * Host.app() runs for each test instance, so a new application drops the previous one's
	 * services and its broadcast manager before any receiver is registered here.
	 */
	private final Application app = Host.app();
	private final List<Intent> received = new ArrayList<>();

	private void listen(Manager manager) {
		IntentFilter filter = new IntentFilter();
		// The default category is listed so that broadcasts carrying it still match: each category
		// of an intent must appear in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(manager.action("broadcast." + name));
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Intents are kept in arrival order; send and the tests read them by position.
				received.add(intent);
			}
		}, filter);
	}

	/** Starts the request and returns the first broadcast of its manager that follows, as "ACTION STATUS". */
	private String send(Manager manager, String action, Object... extras) {
		Intent intent = new Intent(manager.action("action." + action), null, app, manager.service);
		// Extras come as name, value pairs: a String, Long or Boolean value uses its matching
		// putExtra overload, and any other value is cast to Integer, so another type throws
		// ClassCastException. For example, ("FILENAME", "list.json") becomes the extra EXTRA +
		// "FILENAME".
		for (int i = 0; i < extras.length; i += 2) {
			String key = EXTRA + extras[i];
			if (extras[i + 1] instanceof String) {
				intent.putExtra(key, (String) extras[i + 1]);
			} else if (extras[i + 1] instanceof Long) {
				intent.putExtra(key, (Long) extras[i + 1]);
			} else if (extras[i + 1] instanceof Boolean) {
				intent.putExtra(key, (Boolean) extras[i + 1]);
			} else {
				intent.putExtra(key, (Integer) extras[i + 1]);
			}
		}
		// The size is taken before the request starts, so broadcasts answering earlier requests
		// are skipped.
		int before = received.size();
		// startService only records the intent; Host.runUntil hands it to the service.
		app.startService(intent);
		// The match is on the prefix, so an ERROR broadcast ends the wait just as a success does.
		Host.runUntil(() -> received.stream().skip(before).anyMatch(broadcast -> broadcast.getAction().startsWith(manager.action(""))));
		// get() cannot fail here, because the wait above returns only once such a broadcast
		// exists.
		Intent first = received.stream().skip(before).filter(broadcast -> broadcast.getAction().startsWith(manager.action(""))).findFirst().get();
		String status = first.getStringExtra(EXTRA + "STATUS");
		// The last dotted segment of the action, plus the STATUS extra when present:
		// "...broadcast.PLAYLIST_NOT_LOADED" with status "STALE" gives "PLAYLIST_NOT_LOADED
		// STALE", and "...broadcast.PLAYLIST_SAVED" without one gives "PLAYLIST_SAVED".
		return first.getAction().substring(first.getAction().lastIndexOf('.') + 1) + ((status != null) ? " " + status : "");
	}

	private static Playlist sourceList(Manager manager) {
		// A named playlist owned by the screen with no tracks added; expand is run against it as
		// the current playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
		builder.name = manager.screen + "/playlist";
		builder.ownerClassName = manager.screenClass.getName();
		return builder.build();
	}

	private String expand(Manager manager, boolean save) {
		// For Audio356551, the files array looked up is "Audio356551_track_files", and likewise
		// for titles, descriptions and types.
		String prefix = manager.screen + "_track_";
		return send(manager, "EXPAND", "FILES_RES_ID", id(prefix + "files"), "TITLES_RES_ID", id(prefix + "titles"),
			"DESCRIPTIONS_RES_ID", id(prefix + "descriptions"), "TRACK_TYPES_RES_ID", id(prefix + "types"),
			"FILENAME", "list.json", "SAVE_AFTER_EXPANDING", save);
	}

	private int id(String arrayName) {
		// getIdentifier gives 0 when no array of that name exists, and the manager then receives 0
		// as the id.
		return app.getResources().getIdentifier(arrayName, "array", app.getPackageName());
	}

	@Test
	public void eachScreenShowsItsExpandedPlaylistThenTheSavedOne() throws Exception {
		for (Manager manager : MANAGERS) {
			listen(manager);
			Host.serveBinds();
			Host.registerTracks(manager.screen);
			// Opening the screen makes it fill its playlist on its own; the wait expects four
			// rows.
			ActivityController<? extends Activity> first = Robolectric.buildActivity(manager.screenClass).setup();
			RecyclerView rows = first.get().findViewById(R.id.recycler);
			Host.runUntil(() -> (rows.getAdapter() != null) && (rows.getAdapter().getItemCount() == 4));
			AudioItem expanded = (AudioItem) ((AudioListAdapter) rows.getAdapter()).getItem(1);
			// Row 1 must not be a .m3u uri, which shows the expanded list is the one on screen.
			assertFalse(expanded.uri.endsWith(".m3u"));
			first.pause().stop().destroy();
			// Tearing the screen down leads to a second PLAYLIST_SAVED broadcast for this manager;
			// the file is read only after both have arrived.
			Host.runUntil(() -> received.stream().filter(intent -> intent.getAction().equals(manager.action("broadcast.PLAYLIST_SAVED"))).count() == 2);
			File file = app.getFileStreamPath(manager.screen + "_playlist.json");

			String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// The title is rewritten in the saved file, so the reopened screen can prove it loaded
			// this file rather than expanding again.
			Files.write(file.toPath(), saved.replace(expanded.title, "From the file").getBytes(StandardCharsets.UTF_8));
			Activity second = Robolectric.buildActivity(manager.screenClass).setup().get();
			RecyclerView reopened = second.findViewById(R.id.recycler);
			Host.runUntil(() -> (reopened.getAdapter() != null) && (reopened.getAdapter().getItemCount() == 4));
			assertEquals("From the file", ((AudioItem) ((AudioListAdapter) reopened.getAdapter()).getItem(1)).title);
		}
	}

	@Test
	public void expandSaveAndLoad() throws Exception {
		for (Manager manager : MANAGERS) {
			listen(manager);
			// Without a current playlist, both expand and save must fail with an error broadcast.
			manager.setCurrent.accept(null);
			assertEquals("ERROR ERROR_EXPANDING", expand(manager, false));
			assertEquals("ERROR ERROR_SAVING", send(manager, "SAVE", "FILENAME", "list.json"));

			manager.setCurrent.accept(sourceList(manager));
			// With saving after expansion, PLAYLIST_EXPANDED comes first and the save broadcast
			// follows it, so the wait below checks the newest received intent.
			assertEquals("PLAYLIST_EXPANDED", expand(manager, true));
			Host.runUntil(() -> received.get(received.size() - 1).getAction().equals(manager.action("broadcast.PLAYLIST_SAVED")));
			Playlist expanded = manager.current.get();
			assertEquals(4, expanded.size());
			assertEquals(manager.screenClass.getName(), expanded.ownerClassName);
			// SAVED after an expand-and-save, against FRESH after the load below.
			assertEquals(PlaylistStatus.SAVED, readStatus(manager));

			expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			expanded.setCurrentIndex(2);
			// An empty file name is refused as a save error.
			assertEquals("ERROR ERROR_SAVING", send(manager, "SAVE", "FILENAME", ""));
			assertEquals("PLAYLIST_SAVED", send(manager, "SAVE", "FILENAME", "list.json"));
			// The age limit must be a Long to reach the long extra; a file saved moments ago is
			// within 60000 ms.
			assertEquals("PLAYLIST_LOADED", send(manager, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 60000L));
			Playlist loaded = manager.current.get();
			// The loaded playlist is a new object equal by matches that keeps the repeat mode and
			// index set before saving.
			assertTrue(loaded != expanded && loaded.matches(expanded));
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals(2, loaded.getCurrentIndex());
			assertEquals(PlaylistStatus.FRESH, readStatus(manager));
		}
	}

	@Test
	public void loadRefusesStaleMissingAndUnnamedFiles() throws Exception {
		for (Manager manager : MANAGERS) {
			listen(manager);
			manager.setCurrent.accept(sourceList(manager));
			send(manager, "SAVE", "FILENAME", "list.json");
			// The sleep makes the file at least 5 ms old, so a limit of 1 ms finds it stale.
			Thread.sleep(5);
			assertEquals("PLAYLIST_NOT_LOADED STALE", send(manager, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 1L));
			File file = app.getFileStreamPath("list.json");
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// A timestamp one hour ahead is refused as STALE even under a one-day limit, so a time
			// later than now never counts as fresh.
			Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() + 3600000L).toString().getBytes(StandardCharsets.UTF_8));
			assertEquals("PLAYLIST_NOT_LOADED STALE", send(manager, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 86400000L));
			assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(manager, "LOAD", "FILENAME", "missing.json"));
			// With no FILENAME extra at all, the answer is a loading error and not NOT_FOUND.
			assertEquals("ERROR ERROR_LOADING", send(manager, "LOAD"));
			assertFalse(isLoadingOrExpanding(manager));
		}
	}

	@Test
	public void cancelStopsLoadingAndExpanding() {
		for (Manager manager : MANAGERS) {
			listen(manager);
			manager.setCurrent.accept(sourceList(manager));
			// The CANCEL intent is only queued here; send's wait delivers it ahead of the LOAD
			// intent, and the later expand is also cancelled.
			app.startService(new Intent(manager.action("action.CANCEL"), null, app, manager.service));
			assertEquals("ERROR CANCELLED_LOADING", send(manager, "LOAD", "FILENAME", "list.json"));
			assertEquals("ERROR CANCELLED_EXPANDING", expand(manager, false));
		}
	}

	private PlaylistStatus readStatus(Manager manager) {
		// Only these two manager classes exist in MANAGERS; any other falls to Audio361878's
		// branch.
		return (manager.service == Audio356551_PlaylistManager.class) ? Audio356551_PlaylistManager.readStatus(app) : Audio361878_PlaylistManager.readStatus(app);
	}

	private boolean isLoadingOrExpanding(Manager manager) {
		return (manager.service == Audio356551_PlaylistManager.class) ? Audio356551_PlaylistManager.isLoadingOrExpanding(app) : Audio361878_PlaylistManager.isLoadingOrExpanding(app);
	}
}
