/*
 * A plain holder for tag strings; a field is null when the file lacks that tag.
 */
package com.evnotro.kulbirjhinjer;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
	public String artist, album, year;
}
