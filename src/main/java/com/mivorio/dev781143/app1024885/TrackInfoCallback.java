/*
 * onError is inherited and ends in onResult, so a failure also arrives here as onTrackInfo(null).
 */
package com.mivorio.dev781143.app1024885;

/**
 * A listener that takes the tags of an asset or file; a stream's figures or a failure reach it as no tags (null).
 */
interface TrackInfoCallback extends TrackInfoResult {
	@Override
	void onTrackInfo(TrackInfo info);

	@Override
	default void onResult(DownloadResult result) {
		onTrackInfo(null);
	}
}
