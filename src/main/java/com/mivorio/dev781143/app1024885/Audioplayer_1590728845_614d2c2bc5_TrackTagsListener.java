/*
 * Callback for a tag lookup on one AudioItem. It stops the track info cycling and writes the
 * trackInfo fields from the item and the TrackInfo. cleanUpTrackInfo then runs on the final
 * values, and only after that is showingTrackInfo set, saved and dialog 2 opened.
 */
package com.mivorio.dev781143.app1024885;

/**
 * Track info callback: it removes dialog 3, fills the trackInfo fields and then shows dialog 2.
 */
final class Audioplayer_1590728845_614d2c2bc5_TrackTagsListener implements TrackInfoCallback {
    final Audioplayer_1590728845_614d2c2bc5 activity;
    final AudioItem item;

    Audioplayer_1590728845_614d2c2bc5_TrackTagsListener(Audioplayer_1590728845_614d2c2bc5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopCycleTrackInfoTask();
        // Title and description always come from the AudioItem, never from trackInfo.
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are cleared so values
        // from an earlier track do not show.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is emptied on every call, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.cleanUpTrackInfo();
        this.activity.showingTrackInfo = true;
        // Saving follows the flag change, so it runs with showingTrackInfo already true; the plain
        // runnable saves before setting the flag.
        this.activity.saveShowingTrackInfo();
        this.activity.showDialog(2);
    }
}
