/*
 * Runnable for a failed track info request on a 614d2c2bc5 activity. It does not stop the cycle
 * task, write any trackInfo field or change showingTrackInfo.
 */
package com.mivorio.dev781143.app1024885;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audioplayer_1590728845_614d2c2bc5_ShowTrackInfoFailure implements Runnable {
    final Audioplayer_1590728845_614d2c2bc5 activity;

    Audioplayer_1590728845_614d2c2bc5_ShowTrackInfoFailure(Audioplayer_1590728845_614d2c2bc5 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The activity is the Context of the long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
