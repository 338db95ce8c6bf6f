/*
 * Checks the track info dialog opened from a row's long-press menu on Audio356551: title, artist,
 * description and stream fields for asset tracks, web files and live streams served by a local
 * HttpServer. A screen's playlist is written to its playlist file before it opens, so it shows one
 * known track. ManagedDialogs restores the platform's managed dialogs, which the restart check
 * depends on, and the rule serves binds before each test and stops the server after it.
 * sevenHtmlRules checks StreamInfo.parse directly on raw page text.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** Track info on Audio356551, from a row's context menu; the 7.html rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
	/**
	 * A device's managed dialogs, which ShadowActivity replaces by a map of its own: a shown dialog
	 * is prepared again, removeDialog dismisses it, and the screen's restart restores it.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// Skips the map that ShadowActivity keeps, so the real prepare and restore steps run.
			return reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Real.class, realActivity).removeDialog(id);
		}
	}

	/**
	 * The body's comma list is read as sevenHtmlRules shows: current listeners 5, online 1, peak
	 * 9, max 100, unique 4, bitrate 128, then the song title "Artist - Song, live" with its comma
	 * kept.
	 */
	static final String PAGE = "<html><body>5,1,9,100,4,128,Artist - Song, live</body></html>";
	/**
	 * The stream text the dialog builds from PAGE, with the same numbers in another order.
	 */
	static final String STREAM_INFO = "Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps";
	/**
	 * Counts requests to 7.html, reset by serve, so a test can check how many lookups reached the
	 * server.
	 */
	static final AtomicInteger hits = new AtomicInteger();
	/**
	 * One server at a time: serve replaces it, and the rule stops it after the test.
	 */
	static HttpServer server;

	/** A stream server on this machine whose 7.html is page (none when null), after delayMillis. */
	static String serve(String page, long delayMillis) throws IOException {
		hits.set(0);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			try {
				// The delay keeps a lookup running while a test cancels or restarts the screen; an
				// interruption comes out of the handler as an IOException.
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (page == null) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = page.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// The returned uri is the server's root; only the /7.html path is served.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Serves the screens' binds to the services, and stops the stream server after the test. */
	static ExternalResource host() {
		return new ExternalResource() {
			@Override
			protected void before() {
				Host.serveBinds();
			}

			@Override
			protected void after() {
				if (server != null) {
					server.stop(0);
					server = null;
				}
			}
		};
	}

	@Rule
	public final ExternalResource host = host();

	/** The screen's saved playlist: one track, "Track", of this uri and type. */
	static void savePlaylist(Class<?> screen, String uri, String type) throws IOException {
		String name = screen.getSimpleName() + "/playlist";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(name, name);
		builder.ownerClassName = screen.getName();
		Playlist list = builder.addTracks(new String[] {uri}, new String[] {"Track"}, new String[] {"About the track"}, new String[] {type}).build();
		// The file name, the screen's simple name plus "_playlist.json", is the one the screen
		// reads when it opens, as PlaylistManagerTest shows by editing that file.
		new Playlist.PlaylistFileTask(list).write(RuntimeEnvironment.getApplication(), screen.getSimpleName() + "_playlist.json");
	}

	static <T extends Activity> ActivityController<T> open(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		RecyclerView rows = controller.get().findViewById(R.id.recycler);
		// Row 0 must have a view holder, that is be laid out, before trackInfo can long-click it.
		Host.runUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);
		return controller;
	}

	/** "Track info" from the row's context menu, as a user picks it. */
	static void trackInfo(Activity screen, int row) {
		RecyclerView rows = screen.findViewById(R.id.recycler);
		rows.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		// The long click shows the context menu as an alert dialog whose item 0 is picked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** The info dialog, once it shows. */
	static Dialog infoDialog() {
		// The wait is for the support AlertDialog, because the ProgressDialog shown during a
		// lookup is the latest dialog until the info arrives.
		Host.runUntil(() -> (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog) && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** A field's text, or null when the field is hidden. */
	static String field(Dialog dialog, int id) {
		TextView text = dialog.findViewById(id);
		// Any visibility but VISIBLE counts as hidden, so INVISIBLE and GONE both give null.
		return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
	}

	@Test
	public void assetTrack() {
		Audio356551 screen = open(Audio356551.class).get();
		trackInfo(screen, 0);
		Dialog info = infoDialog();
		assertEquals("Morning", field(info, R.id.title_text));
		assertEquals("A short morning tune.", field(info, R.id.description_text));
		// An asset track shows no stream info.
		assertNull(field(info, R.id.shoutcast_text));
	}

	/** An asset that cannot be opened still gives the dialog with the title and the description. */
	static void assetThatCannotBeOpened(Class<? extends Activity> screen) throws IOException {
		savePlaylist(screen, "missing.wav", "FILE");
		trackInfo(open(screen).get(), 0);
		Dialog info = infoDialog();
		assertEquals("Track", field(info, R.id.title_text));
		assertNull(field(info, R.id.artist_text));
		assertEquals("About the track", field(info, R.id.description_text));
	}

	@Test
	public void assetThatCannotBeOpened() throws IOException {
		assetThatCannotBeOpened(Audio356551.class);
	}

	@Test
	public void webFile() throws IOException {
		savePlaylist(Audio356551.class, "http://localhost/song.mp3", "FILE");
		trackInfo(open(Audio356551.class).get(), 0);
		assertEquals("Track", field(infoDialog(), R.id.title_text));
	}

	/** A live stream served from this machine: its song title, online status, listeners and bitrate. */
	static void liveStream(Class<? extends Activity> screen) throws IOException {
		savePlaylist(screen, serve(PAGE, 0), "LIVE_STREAM");
		trackInfo(open(screen).get(), 0);
		Dialog info = infoDialog();
		// The title field joins the track title and the stream's song title with a blank line.
		assertEquals("Track\n\nArtist - Song, live", field(info, R.id.title_text));
		assertEquals(STREAM_INFO, field(info, R.id.shoutcast_text));
		assertEquals("About the track", field(info, R.id.description_text));
	}

	@Test
	public void liveStream() throws IOException {
		liveStream(Audio356551.class);
	}

	/** A failed lookup still shows the dialog, without metadata; its uri is kept and not looked up again. */
	static <T extends Activity> void failedLookup(Class<T> screenClass, String page, Function<T, String> lastBadHtml) throws IOException {
		String uri = serve(page, 0);
		savePlaylist(screenClass, uri, "LIVE_STREAM");
		T screen = open(screenClass).get();
		trackInfo(screen, 0);
		Dialog info = infoDialog();
		assertEquals("Track", field(info, R.id.title_text));
		assertNull(field(info, R.id.shoutcast_text));
		// The screen keeps the uri of the failed lookup in the field that lastBadHtml reads.
		assertEquals(uri, lastBadHtml.apply(screen));
		info.dismiss();
		trackInfo(screen, 0);
		assertEquals("About the track", field(infoDialog(), R.id.description_text));
		// The second open made no new request: the server still counts one hit.
		assertEquals(1, hits.get());
	}

	@Test
	public void failedLookupIsRemembered() throws IOException {
		// A null page makes 7.html answer 404.
		failedLookup(Audio356551.class, null, screen -> screen.lastBadHtml);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws IOException {
		// A 500 ms delay keeps the progress dialog up long enough to cancel it.
		savePlaylist(Audio356551.class, serve(PAGE, 500), "LIVE_STREAM");
		Audio356551 screen = open(Audio356551.class).get();
		trackInfo(screen, 0);
		// The task is taken before the cancel, for checking once it has finished.
		LoadTask task = screen.loadTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		Host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(task.isCancelled());
		// No info dialog follows: the latest dialog is still the progress dialog, now hidden.
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	@Test
	public void dialogAndLookupSurviveARestart() throws IOException {
		// A 1000 ms delay keeps the lookup running across the screen's recreation.
		savePlaylist(Audio356551.class, serve(PAGE, 1000), "LIVE_STREAM");
		ActivityController<Audio356551> controller = open(Audio356551.class);
		trackInfo(controller.get(), 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The lookup's result reaches the recreated screen, which shows the info dialog.
		controller.recreate();
		Dialog info = infoDialog();
		assertEquals("Track\n\nArtist - Song, live", field(info, R.id.title_text));
		// A second restart restores the dialog as a new instance with the same stream text.
		controller.recreate();
		Dialog restored = infoDialog();
		assertNotSame(info, restored);
		assertEquals(STREAM_INFO, field(restored, R.id.shoutcast_text));
	}

	@Test
	public void sevenHtmlRules() {
		// Tag case and attributes are ignored, spaces around numbers are allowed, and the title is
		// trimmed while its inner commas stay.
		StreamInfo info = StreamInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY class=\"x\">12, 0,30,500,7,64, A, B,C \n</BODY></HTML>");
		assertEquals(12, info.currentListeners);
		assertEquals(0, info.online);
		assertEquals(30, info.peakListeners);
		assertEquals(500, info.maxListeners);
		assertEquals(7, info.uniqueListeners);
		assertEquals(64, info.bitrate);
		assertEquals("A, B,C", info.getSongTitle());
		// An empty seventh field gives an empty title, not null.
		assertEquals("", StreamInfo.parse("<body>1,1,1,1,1,1,</body>").getSongTitle());
		// No body, fewer than seven fields or a field that is not a number each make parse return
		// null.
		assertNull(StreamInfo.parse("1,1,1,1,1,1,no body"));
		assertNull(StreamInfo.parse("<body>1,1,1,1,1,1</body>"));
		assertNull(StreamInfo.parse("<body>1,one,1,1,1,1,title</body>"));
	}
}
