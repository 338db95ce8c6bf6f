/*
 * Drives the Audio361878 screen under Robolectric, with ManagedDialogs shadowing its dialogs. The
 * host rule and the static helpers of TrackInfoTest open the screen, save its playlist and read
 * the info dialog. One test taps a row and waits for AudioService to play it. Another seeds the
 * shadow metadata retriever for a web file and reads the dialog before and after a recreate. The
 * last three pass this screen class to scenarios shared through TrackInfoTest.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import static com.quavero.laguostkoki2kecil.mp3ceria.TrackInfoTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;

/** Audio361878 as a user opens it, taps a row and asks for a row's track info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio361878Test {
	@Rule
	public final ExternalResource host = host();

	@Test
	public void tappedRowPlaysItsTrack() throws IOException {
		// Registered before the screen opens, so the tracks are in place when it starts; row 1
		// below is expected to play the track titled Owl.
		Host.registerTracks("Audio361878");
		Audio361878 screen = open(Audio361878.class).get();
		RecyclerView rows = screen.findViewById(R.id.recycler);
		rows.findViewHolderForAdapterPosition(1).itemView.performClick();
		AudioService service = Host.service(AudioService.class);
		// Playback begins asynchronously, so the now-playing text is read only once the service
		// reports that it is playing.
		Host.runUntil(() -> service.isPlaying());
		assertEquals("Owl", service.getNowPlayingText());
	}

	@Test
	public void trackInfoOfAFileSurvivesARestart() throws IOException {
		String uri = "http://localhost/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Saved as type FILE, so the row is a file rather than a live stream and the shoutcast
		// field stays empty. The title "Track" comes from this entry, since no title tag is
		// seeded.
		savePlaylist(Audio361878.class, uri, "FILE");
		ActivityController<Audio361878> controller = open(Audio361878.class);
		trackInfo(controller.get(), 0);
		Dialog info = infoDialog();
		assertEquals("Track", field(info, R.id.title_text));
		assertEquals("Artist", field(info, R.id.artist_text));
		assertEquals("Album", field(info, R.id.album_text));
		assertEquals("1999", field(info, R.id.year_text));
		assertNull(field(info, R.id.shoutcast_text));
		assertEquals("About the track", field(info, R.id.description_text));
		// recreate rebuilds the activity. assertNotSame proves a new dialog was built, and its
		// artist field shows that the looked-up tags came back with it.
		controller.recreate();
		Dialog restored = infoDialog();
		assertNotSame(info, restored);
		assertEquals("Artist", field(restored, R.id.artist_text));
	}

	@Test
	public void trackInfoOfALiveStream() throws IOException {
		liveStream(Audio361878.class);
	}

	@Test
	public void failedLookupShowsWithoutMetadataAndIsKept() throws IOException {
		// The page body and a reader for lastBadHtml let the shared scenario check that the screen
		// kept the page whose lookup failed.
		failedLookup(Audio361878.class, "<html><body>offline</body></html>", screen -> screen.lastBadHtml);
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpened() throws IOException {
		assetThatCannotBeOpened(Audio361878.class);
	}
}
