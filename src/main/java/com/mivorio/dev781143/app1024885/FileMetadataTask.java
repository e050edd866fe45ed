/*
 * TrackInfoTask that opens a MediaMetadataRetriever on a path or URL and hands it to the inherited
 * readTags. Any exception becomes the error string and a null result.
 */
package com.mivorio.dev781143.app1024885;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file path or a URL.
 */
class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
	FileMetadataTask(TrackInfoResult listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			// A string containing "://" is treated as a URL and given an empty header map;
			// anything else is a local file path.
			if (params[0].contains("://")) {
				retriever.setDataSource(params[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(params[0]);
			}
			return readTags(retriever);
		} catch (Exception e) {
			error = e.toString();
			return null;
		}
	}
}
