/*
 * Carries the listener counts, bitrate and online flag reported for a stream, along with a song
 * title that the constructor never leaves null.
 */
package com.evnotro.kulbirjhinjer;

/**
 * The statistics a stream server reports for a live stream. The one empty instance means no
 * statistics and is compared by identity.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	/** Non-zero for a station that is up. */
	public int online;
	public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private final String songTitle;

	public ShoutcastInfo(String songTitle) {
		// A null title is stored as the empty string, so getSongTitle never returns null.
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
