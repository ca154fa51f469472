/*
 * Checks Playlist and AudioItem on their own, with no service: matching and lookup, how advance
 * and previous move the current index under each repeat and shuffle mode, shuffling, and a parcel
 * round trip. Every playlist is built by playlist(), which expands file paths through
 * PlaylistExpander and uses the same array for files, titles and descriptions.
 */
package com.evnotro.kulbirjhinjer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds n file tracks with urls /music/0.wav up to /music/(n-1).wav; with 3 tracks the last
	 * is /music/2.wav.
	 */
	private static Playlist playlist(String id, int tracks) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.id = id;
		String[] files = new String[tracks], types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "/music/" + i + ".wav";
			types[i] = "file";
		}
		return expander.expand(files, files, files, types).build();
	}

	@Test
	public void matchesComparesIdsAndItemsCompareTracks() {
		Playlist a = playlist("one", 3), b = playlist("one", 1);
		assertTrue(a.matches(b));
		assertFalse(a.matches(playlist("two", 3)));
		assertFalse(a.matches(null));
		assertFalse(a.isIdenticalTo(b));
		// Replacing 0 with 2 in /music/0.wav gives /music/2.wav, the third track of a, so the
		// lookup by url returns 2.
		assertEquals(2, a.indexOf(b.getItem(0).url.replace('0', '2')));
		assertEquals(0, a.indexOf(b.getItem(0)));
		// Two separate empty items don't count as the same item.
		assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
		assertFalse(AudioItem.isSameItem(null, a.getItem(0)));
		// Index 7 lies past the three tracks; the current item is then null rather than an
		// exception.
		a.setCurrentIndex(7);
		assertNull(a.getCurrentItem());
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist p = playlist("p", 3);
		// A manual advance on a new playlist lands on index 0, and previous at index 0 stays
		// there.
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		// With the default repeat mode, a manual advance on the last track stays put, while the
		// track ending there clears the index to -1.
		p.setCurrentIndex(2);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(-1, p.getCurrentIndex());

		// ONE_TRACK replays a track that ends, yet a manual advance still moves on.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(1, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());

		// ALL_TRACKS wraps from the last track to the first when it ends, and previous wraps from
		// the first back to the last.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryRowOnceAndKeepsRowOrder() {
		Playlist p = playlist("p", 8), q = playlist("p", 8);
		assertTrue(p.hasSameOrder(p));
		String firstUrl = p.urlAt(0);
		// urlAt reads rows, which shuffle leaves in place; hasSameOrder sees the new play order,
		// so p no longer matches the unshuffled q.
		p.shuffle();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertEquals(firstUrl, p.urlAt(0));
		assertFalse(p.hasSameOrder(q));
		Set<Integer> visited = new HashSet<>();
		// Eight track ends in SHUFFLE visit all eight rows once each; the ninth, with no repeat
		// set, ends at -1.
		for (int i = 0; i < 8; i++) {
			p.advance(Playlist.AdvanceReason.TRACK_ENDED);
			visited.add(p.getCurrentIndex());
		}
		assertEquals(8, visited.size());
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(-1, p.getCurrentIndex());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		// A LIVE item on a loopback url; the copy must keep the type, the description and fields
		// set after construction, and leave album null.
		AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "Radio", AudioItem.Type.LIVE);
		item.artist = "Artist";
		item.year = "2020";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameAs(item));
		assertTrue(copy.type.isLive() && copy.isRemote() && copy.hasLink());
		assertEquals("Radio", copy.description);
		assertEquals("Artist", copy.artist);
		assertEquals("2020", copy.year);
		assertNull(copy.album);
	}
}
