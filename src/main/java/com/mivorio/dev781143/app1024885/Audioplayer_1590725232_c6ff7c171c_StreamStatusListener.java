/*
 * Receives the outcome of a Downloader status-page request for one AudioItem. A result goes,
 * together with the item, to the activity's showTrackInfo. An error can leave the failing stream
 * uri on the activity.
 */
package com.mivorio.dev781143.app1024885;

/**
 * Download listener bound to one activity and one audio item.
 */
final class Audioplayer_1590725232_c6ff7c171c_StreamStatusListener
   implements Downloader.DownloadListener
{
   final Audioplayer_1590725232_ddd205b034 activity;
   final AudioItem item;

   Audioplayer_1590725232_c6ff7c171c_StreamStatusListener(Audioplayer_1590725232_ddd205b034 activity,
                                        AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   final public void onResult(DownloadResult result)
   {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   final public void onError(String uri, int errorCode)
   {
      // Only error codes -3 and -1 keep the stream's uri; other failures are ignored here.
      if ((errorCode == -3) || (errorCode == -1))
      {
         // In Downloader, -1 means no valid HTTP response and -3 a page that is not a status page.
         // Code -2 (no connection) and real HTTP response codes leave lastFailedStreamUri as it
         // was.
         this.activity.lastFailedStreamUri = uri;
      }
   }
}
