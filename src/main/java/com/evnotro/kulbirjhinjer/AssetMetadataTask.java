/*
 * Reads the tags of one asset in the background through readTags and passes the TrackInfo, or
 * null, to the callback.
 */
package com.evnotro.kulbirjhinjer;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final InfoCallback callback;

	public AssetMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		// The descriptor is closed once reading ends; an IOException gives a null result, which
		// onPostExecute still passes on.
		try (AssetFileDescriptor descriptor = descriptors[0]) {
			return readTags(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength()));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
