/*
 * Handles one request per intent on the IntentService worker thread: the intent names the track,
 * its asset folder and the sound type, and the outcome leaves as one local broadcast. The opened
 * stream is copied into a new MediaStore entry, through the resolver from Android 10 on and
 * through a file path before, and the entry becomes the default sound only after the copy
 * completes.
 */
package com.mivorio.dev781143.app1024885;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of its folder, a file, or a URL) to the external storage folder of its sound type
 * (1 ringtone, 2 notification, 4 alarm), adds it to the MediaStore, makes it the default sound of that type and
 * broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev781143.app1024885.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without the extra the type is TYPE_RINGTONE; a type other than 1, 2 or 4 still goes to
		// the ringtones folder but sets none of the three IS_ flags.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent broadcast;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// The stream opens inside the try, so a missing AUDIO_ITEM or an unreadable source also
		// ends in the ERROR broadcast.
		try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
			String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The stored file keeps the last segment of the track's uri: "sounds/bell.mp3" gives
			// "bell.mp3".
			String name = Uri.parse(item.uri).getLastPathSegment();
			File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// From Android 10 on, the MediaStore places the file itself and hands out a stream to write it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
			} else {
				// Before Android 10 the folder may not exist yet, and the DATA column points at
				// the file this code writes itself.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException(name);
			}
			try (OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			// Reached only once the copy has finished and its stream has closed without an
			// exception.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast = new Intent(PREFIX + "RINGTONE_SET");
			broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
		} catch (IOException | RuntimeException e) {
			broadcast = new Intent(PREFIX + "ERROR");
			broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, e.toString()));
		}
		// Every category of an intent must appear in a receiver's filter, so only filters listing
		// CATEGORY_DEFAULT get these broadcasts.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A null or empty folder makes the uri itself the asset path; folder "sounds" with uri
			// "bell.mp3" gives "sounds/bell.mp3".
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		// A uri containing a scheme separator is fetched as a URL; anything else is read as a
		// local file path.
		return item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
	}
}
