/*
 * Marks one cache entry as downloaded and writes out its cache file, on an IntentService worker
 * running in the foreground. It prefers the map registered with AudioCacheService, so memory and
 * file agree, and otherwise rebuilds the map from the file alone.
 */
package com.mivorio.dev781143.app1024885;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks extra.KEY as downloaded in the cache file extra.AUDIO_CACHE_FILENAME (the
 * map registered under that name, else the file's own entries) and writes the file, then
 * broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.KEY");
		String result = "ERROR";
		// Both extras are required; if either is missing, ERROR is broadcast and nothing is
		// touched.
		if (filename != null && key != null) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				// With no registered map, a temporary one is built. A missing file leaves it
				// empty, so the written file then holds only this key.
				if (map == null) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					final File file = getFileStreamPath(filename);
					if (file.isFile()) {
						try (InputStream in = new FileInputStream(file)) {
							map.read(in);
						}
					}
				}
				// setFlag and setStatus create the entry if it is absent. A temporary map has no
				// status listener, so no one is notified.
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					map.write(out);
				}
				// Reached only when the optional read and the write both succeed; any IOException
				// leaves ERROR.
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		AudioCacheSaver.reply(this, "com.mivorio.dev781143.app1024885.AudioCacheUpdater.broadcast." + result, intent);
	}
}
