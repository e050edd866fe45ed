/*
 * Reads the metadata tags of an asset in the background, returning the TrackInfo that readTags
 * builds, or null with error set when reading fails.
 */
package com.mivorio.dev781143.app1024885;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset; the descriptor is closed afterwards.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	AssetMetadataTask(TrackInfoResult listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		// Only params[0] is read; the descriptor and the retriever are both closed when the block
		// ends, even on failure.
		try (AssetFileDescriptor afd = params[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (Exception e) {
			// This also catches an empty params array or a null descriptor.
			error = e.toString();
			return null;
		}
	}
}
