package com.mivorio.dev781143.app1024885;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the track info fields are left unchanged.
 */
final class Audioplayer_1590725232_c6ff7c171c_ShowTrackInfoFailure
   implements Runnable
{
   final Audioplayer_1590725232_ddd205b034 this$0;

   Audioplayer_1590725232_c6ff7c171c_ShowTrackInfoFailure(Audioplayer_1590725232_ddd205b034 activity)
   {
      this.this$0 = activity;
   }

   @Override
   final public void run()
   {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
   }
}
