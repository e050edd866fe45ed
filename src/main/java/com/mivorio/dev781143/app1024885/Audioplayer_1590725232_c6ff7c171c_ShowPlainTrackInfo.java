/*
 * Runnable that shows the track info dialog for one AudioItem. It removes dialog 3 and stops the
 * activity's track info cycling. It then writes all six trackInfo fields from the item, emptying
 * the ones the item cannot supply, runs cleanUpTrackInfo on them, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.mivorio.dev781143.app1024885;

/**
 * Fills in track info from the item alone: title and description, with every other field empty,
 * then shows dialog 2.
 */
final class Audioplayer_1590725232_c6ff7c171c_ShowPlainTrackInfo
   implements Runnable
{
   final Audioplayer_1590725232_ddd205b034 activity;
   final AudioItem item;

   Audioplayer_1590725232_c6ff7c171c_ShowPlainTrackInfo(Audioplayer_1590725232_ddd205b034 activity,
                                        AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   final public void run()
   {
      this.activity.removeDialog(3);
      this.activity.stopCycleTrackInfoTask();
      // Preferences are saved here before showingTrackInfo is set to true.
      this.activity.saveShowingTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // cleanUpTrackInfo runs only after every field is written, so it sees the final values,
      // including the empty strings.
      this.activity.cleanUpTrackInfo();
      this.activity.showingTrackInfo = true;
      // Dialog 2 opens last, once the fields and the flag hold their new values.
      this.activity.showDialog(2);
   }
}
