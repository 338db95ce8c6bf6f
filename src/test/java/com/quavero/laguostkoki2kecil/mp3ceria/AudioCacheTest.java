/*
 * Runs AudioCacheService's jobs against a com.sun HttpServer on a loopback port chosen by the
 * system. The server answers every path with SIZE bytes in two halves and can hold between them on
 * the gate latch; paths ending in .html are labelled text/html and all others audio/mpeg. setUp
 * resets the static index-map registry, starts the server and records the suffix of each cache
 * broadcast in heard, which tests poll with Host.runUntil. Work is started either through service
 * methods or through intents from startCache. Results are checked through the item state,
 * isCached, the files on disk and index files read back with AudioCacheMap.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache's jobs, started as the screens start them, against a web server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String APP = "com.quavero.laguostkoki2kecil.mp3ceria.";
	/**
	 * The receiver strips this prefix, so heard holds only the suffix.
	 */
	private static final String BROADCAST = APP + "AudioCache.broadcast.";
	private static final String FROM_URI = APP + "extra.FROM_URI";
	private static final String FILENAME = APP + "extra.FILENAME";
	/**
	 * Each response declares this length up front, then writes 100000 bytes, waits on gate and
	 * writes the other 100000; the declared length is why the notification's progress maximum is
	 * 200000.
	 */
	private static final int SIZE = 200000;

	private final Application app = Host.app();
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For example, the action with prefix BROADCAST and suffix SAVED is stored as "SAVED".
			heard.add(intent.getAction().substring(BROADCAST.length()));
		}
	};
	/**
	 * gate defaults to a latch at zero, so await returns at once and responses go out whole. A
	 * test that needs a transfer held midway swaps in a latch of one before starting the download.
	 */
	private HttpServer server;
	/** Each audio response stops halfway until this opens. */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// The registry of index maps is static: it outlives a test.
		for (String name : new String[] {"index.json", "first.json", "second.json", "audio_cache.dat"}) {
			// Each file name any test here reads or writes is reset with null before the test
			// runs.
			AudioCacheService.registerCache(name, null);
		}
		// Port 0 lets the system pick a free port, and uri reads the real port back. A backlog of
		// 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Without an executor, handlers would run on the server's single dispatcher thread, so one
		// response parked at gate would block every other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// The text/html label is what anHtmlPageIsRefused and the .html download test rely on.
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[SIZE / 2]);
				out.flush();
				// The 20-second bound keeps a test that never opens the gate from hanging. The
				// result is ignored, and the second half is written either way.
				gate.await(20, TimeUnit.SECONDS);
				out.write(new byte[SIZE / 2]);
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "SAVED", "LOADED", "DELETED"}) {
			filter.addAction(BROADCAST + action);
		}
		// Every category of an incoming intent must appear in the filter, so adding the default
		// category lets broadcasts carrying it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
		cache = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Opening the gate first lets any handler parked at await finish, since stop(0) does not
		// wait for running exchanges.
		gate.countDown();
		server.stop(0);
	}

	private String uri(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void startCache(String action, String extra, String value) {
		// Builds an explicit intent whose action is APP + "AudioCache.action." + action, carrying
		// one string extra; for example, startCache("DELETE", FROM_URI, uri).
		app.startService(new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(extra, value));
	}

	@Test
	public void downloadCachesTheTrackWithProgressShownAndSavesTheIndex() throws IOException {
		String uri = uri("song.mp3");
		cache.setCacheFilename("index.json");
		// Holding the response at half size keeps the notification's progress above zero but short
		// of the maximum while the test reads it.
		gate = new CountDownLatch(1);
		startCache("DOWNLOAD", FROM_URI, uri);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] shown = new Notification[1];
		// The one-element array lets the lambda hand the notification it found back to the
		// assertions.
		Host.runUntil(() -> (shown[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification)) != null
			&& shown[0].extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertEquals(SIZE, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("song.mp3", shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Releasing the second half lets the download finish, which is followed by a DOWNLOADED
		// and a SAVED broadcast.
		gate.countDown();
		Host.runUntil(() -> heard.contains("SAVED"));
		assertTrue(heard.contains("DOWNLOADED"));
		assertTrue(cache.isCached(uri));
		assertEquals(SIZE, new File(cache.getFilePath(uri)).length());
		// Reading index.json from disk shows the index was written to the file, not only kept in
		// memory.
		assertTrue(AudioCacheMap.read(app, "index.json").isCached(uri));
	}

	@Test
	public void downloadingAgainWithOverwriteReplacesTheCachedFile() {
		String uri = uri("song.mp3");
		cache.download(uri);
		Host.runUntil(() -> heard.contains("DOWNLOADED"));
		File old = new File(cache.getFilePath(uri));
		// A request for a file already cached leaves the foreground at once.
		assertTrue(cache.download(uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
		heard.clear();
		// With the OVERWRITE extra set to true, the cached copy is deleted and fetched again.
		// heard was cleared first, so both DELETED and DOWNLOADED must be new.
		app.startService(new Intent(APP + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
			.putExtra(FROM_URI, uri).putExtra(APP + "extra.OVERWRITE", true));
		Host.runUntil(() -> heard.contains("DELETED") && heard.contains("DOWNLOADED"));
		assertFalse(old.exists());
		assertEquals(SIZE, new File(cache.getFilePath(uri)).length());
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void downloadThenPlayPlaysTheCachedFileAndTheScreensSyncMarksItPlaying() throws IOException {
		String uri = uri("song.mp3");
		// Serving binds lets the screens connect to AudioService.
		Host.serveBinds();
		Host.registerTracks("Audio361878", cache.getCachePath("song.mp3"));
		// The screen keeps a downloaded file as cached while Wi-Fi is up.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports Wi-Fi as connected, the condition the comment below names for keeping
		// a downloaded file as cached.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
			ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The service plays another screen's list, so the play after the download loads this one.
		Audio361878 other = TrackInfoTest.open(Audio361878.class).get();
		((RecyclerView) other.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		AudioService audio = Host.service(AudioService.class);
		Host.runUntil(() -> audio.isPlaying());
		TrackInfoTest.savePlaylist(Audio356551.class, uri, "FILE");
		ActivityController<Audio356551> screen = TrackInfoTest.open(Audio356551.class);

		// A context item built with item id 0 and group id 11, the pairing this test treats as the
		// download-then-play command.
		RoboMenuItem downloadThenPlay = new RoboMenuItem(0);
		downloadThenPlay.setGroupId(11);
		screen.get().onContextItemSelected(downloadThenPlay);
		Host.runUntil(() -> audio.isPlaying() && "Track".equals(audio.getNowPlayingText()));
		// The service has switched to Audio356551's playlist and is not streaming, so it plays the
		// downloaded file.
		assertEquals("Audio356551/playlist", audio.getPlaylist().id);
		assertFalse(audio.isStreaming());
		assertEquals(SIZE, new File(cache.getFilePath(uri)).length());
		// Cycling the screen through pause, stop, start and resume runs its sync with the cache,
		// which then marks the item as playing.
		screen.pause().stop().start().resume();
		Host.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.PLAYING);
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void anHtmlPageIsRefused() {
		// The .html path is served as text/html, so the download should end in ERROR with no file
		// written.
		String uri = uri("login.html");
		cache.download(uri);
		Host.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.ERROR);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void cancelStopsARunningDownload() {
		String uri = uri("long.mp3");
		// The latch holds the transfer midway, so the item is still DOWNLOADING when the cancel
		// arrives.
		gate = new CountDownLatch(1);
		cache.download(uri);
		Host.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		cache.cancelDownload(uri);
		// The cancel intent is delivered before the gate opens, so the transfer is still running
		// when the service handles it.
		Host.deliverStartedServices();
		gate.countDown();
		Host.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void deleteEmptiesTheItemAndWithoutNetworkDownloadAndDeleteRefuse() throws IOException {
		String uri = uri("kept.mp3");
		// The item is built by hand: marked as in the cache, set to DOWNLOADED and pointed at an
		// empty kept.mp3 in the cache directory.
		cache.setInCache(uri, true);
		cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		cache.getItem(uri).fileName = "kept.mp3";
		File file = new File(cache.getCachePath("kept.mp3"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network is how the shadow reports no connection. Under it, download
		// returns false, leaves the foreground and adds no item, while deleteFromCache returns
		// false and leaves the file.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(cache.download(uri("other.mp3")));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertFalse(cache.hasItem(uri("other.mp3")));
		assertFalse(cache.deleteFromCache(uri));
		assertTrue(file.exists());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the network back, the DELETE intent removes the file and returns the item to READY.
		startCache("DELETE", FROM_URI, uri);
		Host.runUntil(() -> heard.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
	}

	@Test
	public void saveCacheWritesTheIndexFileAndLoadCacheReadsIt() throws IOException {
		String one = uri("one.mp3");
		String two = uri("two.mp3");
		cache.setInCache(one, true);
		// SAVE_CACHE writes the service's current map under the file named in FILENAME.
		startCache("SAVE_CACHE", FILENAME, "index.json");
		Host.runUntil(() -> heard.contains("SAVED"));
		AudioCacheMap saved = AudioCacheMap.read(app, "index.json");
		assertTrue(saved.isCached(one));

		// Another writer adds a track to the file; the service reloads it as its current one.
		saved.setInCache(two, true);
		saved.write(app, "index.json");
		// The file name is set before LOAD_CACHE, so the reloaded file is the service's current
		// one and its entries show through isCached.
		cache.setCacheFilename("index.json");
		startCache("LOAD_CACHE", FILENAME, "index.json");
		Host.runUntil(() -> heard.contains("LOADED"));
		assertTrue(cache.isCached(one));
		assertTrue(cache.isCached(two));
	}

	@Test
	public void aScreensIndexFileIsMergedThenDeletedAndRememberedAsGone() throws IOException {
		String mine = uri("mine.mp3");
		String screens = uri("screens.mp3");
		AudioCacheMap screenIndex = new AudioCacheMap(null);
		screenIndex.setInCache(screens, true);
		// A screen's index written as its own file, to be merged into audio_cache.dat.
		screenIndex.write(app, "Audio356551_cache.dat");
		cache.setCacheFilename("audio_cache.dat");
		cache.setInCache(mine, true);
		cache.mergeCacheFile("Audio356551_cache.dat");
		// The merge ends with a LOADED broadcast and the screen's file removed; both the service's
		// own entry and the merged one are then cached.
		Host.runUntil(() -> heard.contains("LOADED") && !app.getFileStreamPath("Audio356551_cache.dat").exists());
		assertTrue(cache.isCached(mine));
		assertTrue(cache.isCached(screens));

		screenIndex.write(app, "Audio356551_cache.dat");
		cache.mergeCacheFile("Audio356551_cache.dat");
		// After the same file is rewritten, a second merge starts no service job.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadFinishedUnderAnotherIndexFileIsWrittenIntoThatFile() throws IOException {
		String uri = uri("away.mp3");
		cache.setCacheFilename("first.json");
		cache.download(uri);
		// Switching index files while the download runs; the finished result still goes into
		// first.json, with DOWNLOADED state and the full file, and the current map has no item for
		// it.
		cache.setCacheFilename("second.json");
		Host.runUntil(() -> heard.contains("DOWNLOADED"));
		AudioCacheMap first = AudioCacheMap.read(app, "first.json");
		assertTrue(first.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(uri));
		assertEquals(SIZE, new File(first.getFilePath(uri)).length());
		assertFalse(cache.hasItem(uri));
	}

	@Test
	public void aDownloadFailingUnderAnotherIndexFileEndsItsForegroundWork() {
		// An .html path makes the download fail after the switch to second.json, and the
		// foreground must still be stopped.
		String uri = uri("away.html");
		cache.setCacheFilename("first.json");
		assertTrue(cache.download(uri));
		cache.setCacheFilename("second.json");
		Host.runUntil(() -> !cache.isDownloading(uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void theEntriesMadeBeforeTheFirstIndexFileNameAreKeptUnderIt() {
		String uri = uri("early.mp3");
		// Added before any index file name is set; setting the first name keeps this entry in the
		// map.
		cache.setInCache(uri, true);
		cache.setCacheFilename("index.json");
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void aDeleteFinishingAfterTheServiceIsGoneStillDeletesAndTellsOfIt() throws IOException {
		String uri = uri("kept.mp3");
		cache.setInCache(uri, true);
		cache.getItem(uri).fileName = "kept.mp3";
		File file = new File(cache.getCachePath("kept.mp3"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		assertTrue(cache.deleteFromCache(uri));
		// The service is destroyed right after the delete is accepted; the DELETED broadcast and
		// the file's removal still follow.
		cache.onDestroy();
		Host.runUntil(() -> heard.contains("DELETED"));
		assertFalse(file.exists());
	}

	@Test
	public void theScreensCacheSyncMarksAnItemWhoseFileIsGoneAsNotDownloaded() {
		String stream = "http://localhost:8000/";
		cache.setCacheFilename("audio_cache.dat");
		cache.setInCache(stream, true);
		// The item names gone.mp3, which is never created. Opening Audio356551 with binds served
		// runs the screen's sync, which must mark the item as not cached.
		cache.getItem(stream).fileName = "gone.mp3";
		Host.serveBinds();
		ActivityController<Audio356551> screen = Robolectric.buildActivity(Audio356551.class).setup();
		Host.runUntil(() -> !cache.isCached(stream));
		screen.pause().stop().destroy();
	}
}
