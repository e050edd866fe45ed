/*
 * Loads a saved cache file on an IntentService worker thread. The named file is deserialized into
 * a fresh map, which is registered with AudioCacheService, and the outcome is broadcast back with
 * the request's extras.
 */
package com.mivorio.dev781143.app1024885;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file extra.FILENAME from the app's files directory into a new map registered
 * under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
		String result = "FILE_NOT_FOUND";
		// A null name or an absent file leaves result as FILE_NOT_FOUND, and nothing is
		// registered.
		if (filename != null && getFileStreamPath(filename).isFile()) {
			final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
				map.read(in);
				// Registration follows a complete read, so a map from a failed read is never
				// registered.
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// The result forms the suffix of the action, so listeners can tell LOADED, FILE_NOT_FOUND
		// and ERROR apart.
		AudioCacheSaver.reply(this, "com.mivorio.dev781143.app1024885.AudioCacheLoader.broadcast." + result, intent);
	}
}
