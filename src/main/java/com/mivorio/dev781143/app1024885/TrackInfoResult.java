/*
 * The defaults funnel onError and onTrackInfo into onResult, so an implementation must supply
 * onResult and overrides either of the others to tell those cases apart.
 */
package com.mivorio.dev781143.app1024885;

/**
 * The listener of the track info tasks, called on the main thread. A listener that only takes a DownloadResult gets
 * DownloadResult.empty() for a failure and for an asset's or file's tags.
 */
interface TrackInfoResult {
	void onResult(DownloadResult result);

	default void onError(String error) {
		onResult(DownloadResult.empty());
	}

	/** info is null when the track has no tags. */
	default void onTrackInfo(TrackInfo info) {
		onResult(DownloadResult.empty());
	}
}
