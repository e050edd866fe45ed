/*
 * Saves a registered cache map to its private file on an IntentService worker, running in the
 * foreground with an ongoing notification. It also holds the foreground and reply helpers that the
 * loader and the updater reuse. The result goes back as a local broadcast carrying the request's
 * extras.
 */
package com.mivorio.dev781143.app1024885;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under extra.FILENAME to that file in the app's files directory,
 * then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification a cache service started in the foreground shows while it works. */
	static void startForeground(final android.app.Service service) {
		// Posted on the audio_cache channel with only the sync icon, and ongoing so the user
		// cannot swipe it away.
		final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
		// Every cache service uses this one notification id, so they share a single notification.
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	/** Broadcasts action locally with every extra of the request. */
	static void reply(final Context context, final String action, final Intent request) {
		final Intent broadcast = new Intent(action);
		// Receivers must list CATEGORY_DEFAULT in their filters, because every category on an
		// intent has to appear in the filter.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver match the reply to its request, for example
		// by the file name.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Foreground is entered on every start command, before the intent is queued for the
		// worker.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
		// If no map is registered under the name, result stays ERROR and nothing is written.
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			// MODE_PRIVATE overwrites the file; SAVED is set only after write returns.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.write(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		reply(this, "com.mivorio.dev781143.app1024885.AudioCacheSaver.broadcast." + result, intent);
	}
}
