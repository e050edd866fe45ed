/*
 * Runnable bound to a 614d2c2bc5 activity and one AudioItem. It removes dialog 3, stops the track
 * info cycling and calls saveShowingTrackInfo while showingTrackInfo still holds its old value. It
 * then writes the six trackInfo fields, runs cleanUpTrackInfo, sets the flag and opens dialog 2.
 */
package com.mivorio.dev781143.app1024885;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other field is
 * cleared so nothing from an earlier track remains.
 */
final class Audioplayer_1590728845_614d2c2bc5_ShowPlainTrackInfo implements Runnable {
    final Audioplayer_1590728845_614d2c2bc5 activity;
    final AudioItem item;

    Audioplayer_1590728845_614d2c2bc5_ShowPlainTrackInfo(Audioplayer_1590728845_614d2c2bc5 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopCycleTrackInfoTask();
        // The save comes before the flag is set, the reverse of the order in this activity's
        // TrackTagsListener.
        this.activity.saveShowingTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.cleanUpTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
