/*
 * Failure counterpart of ShowPlainTrackInfo for the same activity. Unlike it, this runnable does
 * not stop the cycle task, touch showingTrackInfo or open dialog 2.
 */
package com.mivorio.dev781143.app1024885;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the track info fields are left unchanged.
 */
final class Audioplayer_1590725232_c6ff7c171c_ShowTrackInfoFailure
   implements Runnable
{
   final Audioplayer_1590725232_ddd205b034 activity;

   Audioplayer_1590725232_c6ff7c171c_ShowTrackInfoFailure(Audioplayer_1590725232_ddd205b034 activity)
   {
      this.activity = activity;
   }

   @Override
   final public void run()
   {
      this.activity.removeDialog(3);
      // The activity serves as the Context of the toast.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
   }
}
