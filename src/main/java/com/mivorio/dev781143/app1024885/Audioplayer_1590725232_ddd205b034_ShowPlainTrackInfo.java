/*
 * Runnable bound to a ddd205b034 activity and one AudioItem. It shows dialog 2 with the item's
 * title and description and every other track info field empty. It removes dialog 3 and stops the
 * cycling first, and calls saveShowingTrackInfo before showingTrackInfo becomes true.
 */
package com.mivorio.dev781143.app1024885;

final class Audioplayer_1590725232_ddd205b034_ShowPlainTrackInfo implements Runnable {

   Audioplayer_1590725232_ddd205b034_ShowPlainTrackInfo(Audioplayer_1590725232_ddd205b034 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.stopCycleTrackInfoTask();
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

   final Audioplayer_1590725232_ddd205b034 activity;
   final AudioItem item;
}
