package com.mivorio.dev781143.app1024885;

/**
 * Forwards one item's download result to the outer activity.
 */
final class Audioplayer_1590725232_ddd205b034_StreamStatusListener implements Downloader.DownloadListener {

   Audioplayer_1590725232_ddd205b034_StreamStatusListener(Audioplayer_1590725232_ddd205b034 outer, AudioItem item) {
      this.this$0 = outer;
      this.val$item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML. Other error codes are dropped.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }

   final Audioplayer_1590725232_ddd205b034 this$0;
   final AudioItem val$item;
}
