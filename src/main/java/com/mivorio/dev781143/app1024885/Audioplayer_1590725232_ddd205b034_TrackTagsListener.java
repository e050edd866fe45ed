package com.mivorio.dev781143.app1024885;

final class Audioplayer_1590725232_ddd205b034_TrackTagsListener implements TrackInfoCallback {

   Audioplayer_1590725232_ddd205b034_TrackTagsListener(Audioplayer_1590725232_ddd205b034 outer, AudioItem item) {
      this.this$0 = outer;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.stopCycleTrackInfoTask();
      this.this$0.trackInfoTitle = this.val$item.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast field is always cleared for a plain item.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.cleanUpTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.saveShowingTrackInfo();
      this.this$0.showDialog(2);
   }

   final Audioplayer_1590725232_ddd205b034 this$0;
   final AudioItem val$item;
}
