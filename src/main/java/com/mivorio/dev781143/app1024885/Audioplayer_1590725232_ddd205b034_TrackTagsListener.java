/*
 * TrackInfoCallback for one AudioItem on a ddd205b034 activity. The item supplies title and
 * description, the TrackInfo supplies artist, album and year, and shoutcast is emptied. After
 * dialog 3 is removed, cleanUpTrackInfo runs, showingTrackInfo becomes true and is saved, and
 * dialog 2 opens.
 */
package com.mivorio.dev781143.app1024885;

final class Audioplayer_1590725232_ddd205b034_TrackTagsListener implements TrackInfoCallback {

   Audioplayer_1590725232_ddd205b034_TrackTagsListener(Audioplayer_1590725232_ddd205b034 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.stopCycleTrackInfoTask();
      this.activity.trackInfoTitle = this.item.title;
      // A null trackInfo still opens dialog 2; only artist, album and year become empty.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The shoutcast field is always cleared for a plain item.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.cleanUpTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.saveShowingTrackInfo();
      this.activity.showDialog(2);
   }

   final Audioplayer_1590725232_ddd205b034 activity;
   final AudioItem item;
}
