/*
 * TrackInfoCallback for a tag lookup on one AudioItem. It combines the item's own title and
 * description with the artist, album and year of the returned TrackInfo into the activity's
 * trackInfo fields, then opens dialog 2. Unlike the plain runnable, it sets showingTrackInfo to
 * true before calling saveShowingTrackInfo.
 */
package com.mivorio.dev781143.app1024885;

/**
 * Shows track info for one item. Dialog 3 is removed and cycling stops before dialog 2 is shown.
 */
final class Audioplayer_1590725232_c6ff7c171c_TrackTagsListener
   implements TrackInfoCallback
{
   final Audioplayer_1590725232_ddd205b034 activity;
   final AudioItem item;

   Audioplayer_1590725232_c6ff7c171c_TrackTagsListener(Audioplayer_1590725232_ddd205b034 activity,
                                        AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   final public void onTrackInfo(TrackInfo trackInfo)
   {
      this.activity.removeDialog(3);
      this.activity.stopCycleTrackInfoTask();
      this.activity.trackInfoTitle = this.item.title;
      // A null result clears artist, album and year so values from an earlier track never show.
      if (trackInfo != null)
      {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      }
      else
      {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      // The shoutcast field is always cleared for these items.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // cleanUpTrackInfo runs after all fields are set, so it sees the tag values as well as the
      // emptied shoutcast field.
      this.activity.cleanUpTrackInfo();
      this.activity.showingTrackInfo = true;
      // Saving comes after showingTrackInfo is set to true, the reverse of the order used in
      // ShowPlainTrackInfo.
      this.activity.saveShowingTrackInfo();
      this.activity.showDialog(2);
   }
}
