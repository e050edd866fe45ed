/*
 * Runnable for a failed track info request on a ddd205b034 activity. It shows a long toast with
 * unable_to_get_track_info and leaves the trackInfo fields, showingTrackInfo and dialog 2
 * untouched.
 */
package com.mivorio.dev781143.app1024885;

import android.widget.Toast;

final class Audioplayer_1590725232_ddd205b034_ShowTrackInfoFailure implements Runnable {

   Audioplayer_1590725232_ddd205b034_ShowTrackInfoFailure(Audioplayer_1590725232_ddd205b034 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed before the message appears.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audioplayer_1590725232_ddd205b034 activity;
}
