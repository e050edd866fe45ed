/*
 * Receives any broadcast delivered to it and returns without acting on the intent.
 */
package com.mivorio.dev781143.app1024885;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
