/*
 * The single callback FileMetadataTask calls from onPostExecute.
 */
package com.evnotro.kulbirjhinjer;

/**
 * Receives, on the main thread, the tags a metadata task read; null when none could be read.
 */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
