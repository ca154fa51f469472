package com.evnotro.kulbirjhinjer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * A background lookup of a track's information for the track-info dialog.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	private volatile ShoutcastInfo metadata;

	/** The stream statistics a finished remote lookup found; null for the other lookups. */
	public ShoutcastInfo getMetadata() {
		return metadata;
	}

	protected final void setMetadata(ShoutcastInfo metadata) {
		this.metadata = metadata;
	}

	/** Artist, album and year from a retriever that holds a data source. */
	protected static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (TextUtils.isEmpty(info.artist)) {
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (TextUtils.isEmpty(info.year)) {
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		return info;
	}
}
