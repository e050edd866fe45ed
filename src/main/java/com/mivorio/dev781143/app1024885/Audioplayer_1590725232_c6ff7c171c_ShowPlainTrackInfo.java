package com.mivorio.dev781143.app1024885;

/**
 * Fills in track info from the item alone: title and description, with every other field empty,
 * then shows dialog 2.
 */
final class Audioplayer_1590725232_c6ff7c171c_ShowPlainTrackInfo
   implements Runnable
{
   final Audioplayer_1590725232_ddd205b034 this$0;
   final AudioItem val$info;

   Audioplayer_1590725232_c6ff7c171c_ShowPlainTrackInfo(Audioplayer_1590725232_ddd205b034 activity,
                                        AudioItem item)
   {
      this.this$0 = activity;
      this.val$info = item;
   }

   @Override
   final public void run()
   {
      this.this$0.removeDialog(3);
      this.this$0.stopCycleTrackInfoTask();
      // Preferences are saved here before showingTrackInfo is set to true.
      this.this$0.saveShowingTrackInfo();
      this.this$0.trackInfoTitle = this.val$info.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$info.description;
      this.this$0.cleanUpTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
