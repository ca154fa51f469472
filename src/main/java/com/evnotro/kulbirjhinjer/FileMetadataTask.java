/*
 * Reads a track's tags through TrackInfoTask.readTags, choosing the data source from the url: http
 * and https urls are opened remotely, anything else as a local path.
 */
package com.evnotro.kulbirjhinjer;

import java.util.HashMap;

/**
 * Reads the tags of a track on the device, or of a remote file over http.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
	private final InfoCallback callback;

	public FileMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		final String url = urls[0];
		return readTags(retriever -> {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url.startsWith("file://") ? url.substring(7) : url);
			}
		});
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
