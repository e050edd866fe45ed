/*
 * Subclasses do their work in doInBackground and set error when it fails; onPostExecute, on the
 * main thread, then calls exactly one listener method.
 */
package com.mivorio.dev781143.app1024885;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the track info tasks. A task that fails sets error and returns null; a cancelled task reports
 * nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	final TrackInfoResult listener;
	String error;

	TrackInfoTask(TrackInfoResult listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(R result) {
		// error outranks any result; a null result is not a DownloadResult, so it reaches
		// onTrackInfo as null.
		if (error != null) {
			listener.onError(error);
		} else if (result instanceof DownloadResult) {
			listener.onResult((DownloadResult) result);
		} else {
			listener.onTrackInfo((TrackInfo) result);
		}
	}

	/** Artist, album and year of the retriever's data source, or null when it has none of them. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// extractMetadata gives null for a missing key, so a source with no artist, album or year
		// yields null rather than an empty TrackInfo.
		return (info.artist == null && info.album == null && info.year == null) ? null : info;
	}
}
