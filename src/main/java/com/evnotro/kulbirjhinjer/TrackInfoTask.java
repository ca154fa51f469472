/*
 * Base for background lookups whose subclasses choose the parameter and result types, and which
 * may publish stream statistics through setMetadata for getMetadata to read. readTags points a
 * MediaMetadataRetriever at a track through a Source callback and reads artist, album and year,
 * each with a fallback tag. It always releases the retriever.
 */
package com.evnotro.kulbirjhinjer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

/**
 * A background lookup of a track's information for the track-info dialog.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	/**
	 * Marked volatile so that a value written on one thread is seen when it is read on another.
	 */
	private volatile ShoutcastInfo metadata;

	/** The stream statistics a finished remote lookup found; null for the other lookups. */
	public ShoutcastInfo getMetadata() {
		return metadata;
	}

	protected final void setMetadata(ShoutcastInfo metadata) {
		this.metadata = metadata;
	}

	/** Points a retriever at the track. */
	protected interface Source {
		void setOn(MediaMetadataRetriever retriever) throws IOException;
	}

	/** Artist, album and year of the track, or null when it can't be read. */
	protected static TrackInfo readTags(Source source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			source.setOn(retriever);
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			try {
				// This runs on success and failure alike, so the retriever is freed either way.
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}

	private static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (TextUtils.isEmpty(info.artist)) {
			// Falls back to the album artist when the artist tag is empty or absent.
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (TextUtils.isEmpty(info.year)) {
			// The date tag stands in when the year tag is empty or absent.
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		return info;
	}
}
