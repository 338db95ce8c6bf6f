package com.quavero.laguostkoki2kecil.mp3ceria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist threeTracks(String id) {
		return new Playlist.PlaylistBuilder(id, "Folder/list")
			.addTracks(new String[] { "a.wav", "b.wav", "http://localhost:8000/" }, new String[] { "A", "B", "Radio" },
				new String[] { "", "", "" }, new String[] { "FILE", "FILE", "LIVE_STREAM" })
			.build();
	}

	@Test
	public void indexesAndLookups() {
		Playlist list = threeTracks("one");
		assertEquals("Folder", list.assetFolder);
		assertEquals(-1, list.getCurrentIndex());
		assertNull(list.getCurrentItem());
		assertFalse(list.isValidIndex(3));
		assertNull(list.getItem(-1));
		list.setCurrentIndex(2);
		assertTrue(list.isCurrent(2));
		assertFalse(list.isCurrent(1));
		assertEquals(1, list.indexOf(list.getItem(1)));
		assertEquals(2, list.indexOfUri("http://localhost:8000/"));
		assertEquals(-1, list.indexOfUri("c.wav"));
		assertTrue(list.getItem(2).type.isLiveStream());
		assertTrue(list.getItem(2).isCacheable() && !list.getItem(2).isAsset());
		assertTrue(list.getItem(0).isAsset() && !list.getItem(0).isWebUri());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = threeTracks("one");
		list.setCurrentIndex(2);
		assertFalse(list.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(0);
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		list.previous();
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndTheList() {
		Playlist list = threeTracks("one");
		Playlist same = threeTracks("one");
		assertTrue(list.matches(same));
		list.setCurrentIndex(1);
		AudioItem current = list.getCurrentItem();
		for (int i = 0; i < 20 && list.hasSameOrder(same); i++) {
			list.shuffle();
		}
		assertSame(current, list.getCurrentItem());
		assertFalse(list.hasSameOrder(same));
		assertFalse(list.matches(same));
		assertTrue(list.isSameList(same));
		assertFalse(list.isSameList(threeTracks("two")));
		assertEquals(3, list.size());
	}
}
