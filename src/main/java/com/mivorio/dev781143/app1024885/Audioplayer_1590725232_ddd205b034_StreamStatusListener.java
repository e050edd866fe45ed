/*
 * Downloader listener for one AudioItem. On success it calls showTrackInfo with the item and the
 * status-page result. On failure it may store the uri in lastFailedStreamUri.
 */
package com.mivorio.dev781143.app1024885;

/**
 * Forwards one item's download result to the outer activity.
 */
final class Audioplayer_1590725232_ddd205b034_StreamStatusListener implements Downloader.DownloadListener {

   Audioplayer_1590725232_ddd205b034_StreamStatusListener(Audioplayer_1590725232_ddd205b034 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String uri, int code) {
      // Only codes -3 and -1 keep the stream's uri. Other error codes are dropped.
      if(code == -3 || code == -1) {
         // Per Downloader, -1 is no valid HTTP response and -3 a page that is not a status page.
         // Code -2 and HTTP response codes are among those dropped.
         this.activity.lastFailedStreamUri = uri;
      }

   }

   final Audioplayer_1590725232_ddd205b034 activity;
   final AudioItem item;
}
