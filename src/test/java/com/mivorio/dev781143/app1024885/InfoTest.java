/*
 * Checks the helpers behind track info and setting sounds, with no activity involved. Downloader
 * fetches a stream's status page and parses its figures, AssetMetadataTask reads tags through
 * MediaMetadataRetriever, and SetRingtoneService copies an asset and makes it a default sound. The
 * AsyncTasks are awaited with get and then the main looper is idled, so the callbacks posted there
 * land in got. The service's results come back as local broadcasts, which setSound captures.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	/** An asset track the cc6eb53ed9 screen ships. */
	static final String ASSET_FOLDER = "Audioplayer_1590725231_cc6eb53ed9", ASSET = "chime.wav";

	/**
	 * Collects listener and callback results in arrival order, so tests can index them.
	 */
	private final List<Object> got = new ArrayList<>();

	private static void idle(AsyncTask<?, ?, ?> task) throws Exception {
		// get waits for the background work; the result callbacks are delivered on the main
		// looper, so it is idled next.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesFiguresOrItsErrorCode() throws Exception {
		// An array so the handler lambda can serve a different page on the next request. The
		// comma-separated figures fill currentListeners, online, peakListeners, maxListeners,
		// uniqueListeners and bitrate in that order, and the remainder, commas included, becomes
		// the description.
		final String[] page = {"<html><body>5,1,9,100,4,128,Artist - Song, live</body></html>"};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The only context is "/7.html" while the stream URL ends "/;stream.mp3", so the
		// Downloader must request that page on the stream's host.
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		Downloader.DownloadListener listener = new Downloader.DownloadListener() {
			@Override
			public void onResult(DownloadResult result) {
				got.add(result);
			}

			@Override
			public void onError(String uri, int code) {
				got.add(uri + " " + code);
			}
		};
		try {
			idle(new Downloader(listener).execute(stream));
			DownloadResult result = (DownloadResult) got.get(0);
			assertEquals(5, result.currentListeners);
			assertEquals(1, result.online);
			assertEquals(9, result.peakListeners);
			assertEquals(100, result.maxListeners);
			assertEquals(4, result.uniqueListeners);
			assertEquals(128, result.bitrate);
			assertEquals("Artist - Song, live", result.getDescription());

			got.clear();
			// A page without figures makes the listener get onError with code -3, followed by
			// onResult with the shared empty result, which assertSame checks by identity.
			page[0] = "<html><body>Not found</body></html>";
			idle(new Downloader(listener).execute(stream));
			assertEquals(stream + " -3", got.get(0));
			assertSame(DownloadResult.empty(), got.get(1));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void assetMetadataGivesItsTags() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		// The temporary file only supplies a real descriptor; the tags come from the shadow, keyed
		// by descriptor, offset 0 and length 10, so these must match what the task passes to the
		// retriever.
		AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 10);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// The cast tells the method reference which callback interface to implement.
		idle(new AssetMetadataTask((TrackInfoCallback) got::add).execute(afd));
		TrackInfo info = (TrackInfo) got.get(0);
		assertEquals("The Artist", info.artist);
		assertEquals("The Album", info.album);
		assertEquals("1999", info.year);
	}

	private Intent setSound(String uri, int type) {
		// Holds the last RINGTONE_SET or ERROR broadcast; it stays null if neither arrives.
		final Intent[] received = new Intent[1];
		IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev781143.app1024885.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Context context = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received[0] = intent;
			}
		}, filter);
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, AudioItem.Source.ASSET, "Tune", null));
		intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.AUDIO_FOLDER", ASSET_FOLDER);
		intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent is called directly, so the copy and the default-sound update finish
		// before this returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return received[0];
	}

	/** The file behind the default sound of that type lies in its folder and is not empty. */
	private static void assertDefaultIsCopy(int type, String folder) {
		Context context = RuntimeEnvironment.getApplication();
		// The default URI is resolved through its DATA column to the file that was actually
		// written.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			File file = new File(cursor.getString(0));
			assertEquals(folder, file.getParentFile().getName());
			assertTrue(file.length() > 0);
		}
	}

	@Test
	public void setsAnAssetAsRingtoneAndAlarm() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_SET", setSound(ASSET, RingtoneManager.TYPE_RINGTONE).getAction());
		assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);

		assertEquals("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_SET", setSound(ASSET, RingtoneManager.TYPE_ALARM).getAction());
		assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
		// Ringtone and alarm each get their own copy and their own URI.
		assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE),
				RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void reportsErrorForAnUnreadableItem() {
		// An asset that cannot be read gives ERROR with a message naming the file, and the default
		// notification sound stays unset.
		Intent error = setSound("missing.mp3", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("com.mivorio.dev781143.app1024885.SetRingtoneService.ERROR", error.getAction());
		assertTrue(error.getStringExtra("com.mivorio.dev781143.app1024885.extra.ERROR_MESSAGE").contains("missing.mp3"));
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION));
	}
}
