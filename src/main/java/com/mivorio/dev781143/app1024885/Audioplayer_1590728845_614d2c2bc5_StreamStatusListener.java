/*
 * Receives the end of a Downloader status-page request. onResult hands the result and the bound
 * item to the activity's showTrackInfo. onError may store the failing uri.
 */
package com.mivorio.dev781143.app1024885;

/**
 * Download listener tied to the activity and the AudioItem the download was started for.
 */
final class Audioplayer_1590728845_614d2c2bc5_StreamStatusListener implements Downloader.DownloadListener {
    final Audioplayer_1590728845_614d2c2bc5 activity;
    final AudioItem item;

    Audioplayer_1590728845_614d2c2bc5_StreamStatusListener(Audioplayer_1590728845_614d2c2bc5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int responseCode) {
        // Only response codes -3 and -1 store the uri in lastFailedStreamUri. Other errors are
        // dropped here.
        if (responseCode == -3 || responseCode == -1) {
            // In Downloader, -1 means no valid HTTP response and -3 a page that is not a status
            // page. Code -2 (no connection) is one of the dropped codes.
            this.activity.lastFailedStreamUri = uri;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
}
