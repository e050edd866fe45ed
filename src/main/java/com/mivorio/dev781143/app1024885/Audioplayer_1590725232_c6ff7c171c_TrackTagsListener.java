package com.mivorio.dev781143.app1024885;

/**
 * Shows track info for one item. Dialog 3 is removed and cycling stops before dialog 2 is shown.
 */
final class Audioplayer_1590725232_c6ff7c171c_TrackTagsListener
   implements TrackInfoCallback
{
   final Audioplayer_1590725232_ddd205b034 this$0;
   final AudioItem val$info;

   Audioplayer_1590725232_c6ff7c171c_TrackTagsListener(Audioplayer_1590725232_ddd205b034 activity,
                                        AudioItem item)
   {
      this.this$0 = activity;
      this.val$info = item;
   }

   @Override
   final public void onTrackInfo(TrackInfo trackInfo)
   {
      this.this$0.removeDialog(3);
      this.this$0.stopCycleTrackInfoTask();
      this.this$0.trackInfoTitle = this.val$info.title;
      // A null result clears artist, album and year so values from an earlier track never show.
      if (trackInfo != null)
      {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      }
      else
      {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      // The shoutcast field is always cleared for these items.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$info.description;
      this.this$0.cleanUpTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.saveShowingTrackInfo();
      this.this$0.showDialog(2);
   }
}
