/*
 * Checks how next and previous move the current index of a three-track playlist under each repeat
 * mode and advance reason.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Two file tracks and one live stream, with empty descriptions; id is the builder's first
	 * argument.
	 */
	private static Playlist threeTracks(String id) {
		return new Playlist.PlaylistBuilder(id, "Folder/list")
			.addTracks(new String[] { "a.wav", "b.wav", "http://localhost:8000/" }, new String[] { "A", "B", "Radio" },
				new String[] { "", "", "" }, new String[] { "FILE", "FILE", "LIVE_STREAM" })
			.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = threeTracks("one");
		list.setCurrentIndex(2);
		// At the last track with repeat off, an automatic advance returns false and leaves the
		// index at 2.
		assertFalse(list.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the same track on an automatic advance.
		assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(0);
		// A manual advance moves on even under ONE_TRACK: from 0 to 1.
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// ALL_TRACKS wraps from 2 to 0, and previous wraps from 0 back to 2.
		assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		// With repeat off, previous at the first track stays at 0.
		list.previous();
		assertEquals(0, list.getCurrentIndex());
	}
}
