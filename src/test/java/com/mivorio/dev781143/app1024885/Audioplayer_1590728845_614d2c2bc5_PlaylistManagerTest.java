/*
 * Tests Audioplayer_1590728845_614d2c2bc5_PlaylistManager as a service on its own. loadAfterSave
 * builds a playlist from resource arrays and saves it to a file. It clears the current playlist,
 * loads the file back, and checks the broadcast order and that the copy matches.
 * expandHandsTheServiceTheExpandedList runs EXPAND on an empty template. It checks that the
 * manager's current playlist grows to seven items and that the waiting AudioService received that
 * same object.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1590728845_614d2c2bc5_PlaylistManagerTest {
	/**
	 * Action and broadcast names for this manager are built from this prefix, for example PM +
	 * "broadcast.PLAYLIST_SAVED".
	 */
	private static final String PM = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.";
	/**
	 * The filename extra uses the general PlaylistManager prefix, not the screen-specific one in
	 * PM.
	 */
	private static final String FILENAME = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME";

	@Test
	public void loadAfterSave() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PM + "broadcast.PLAYLIST_SAVED");
		filter.addAction(PM + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 10 is the length of "broadcast.", so the stored name is, for example,
				// "PLAYLIST_SAVED".
				got.add(intent.getAction().substring(PM.length() + 10));
			}
		}, filter);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The key and owner class name identify the playlist; withTracks reads the four parallel
		// resource arrays for files, titles, descriptions and types.
		builder.key = "Audioplayer_1590728845_614d2c2bc5/playlist_3";
		builder.ownerClassName = Audioplayer_1590728845_614d2c2bc5.class.getName();
		Playlist saved = builder.withTracks(app, R.array.Audioplayer_1590728845_614d2c2bc5_track_files, R.array.Audioplayer_1590728845_614d2c2bc5_track_titles,
				R.array.Audioplayer_1590728845_614d2c2bc5_track_descriptions, R.array.Audioplayer_1590728845_614d2c2bc5_track_types).build();
		Audioplayer_1590728845_614d2c2bc5_PlaylistManager.setCurrentPlaylist(saved);
		ServiceHost host = new ServiceHost();
		// SAVE is sent with an explicit component and a file name. settle(3000) gives the service
		// time to write the file and broadcast.
		app.startService(new Intent(PM + "action.SAVE", null, app, Audioplayer_1590728845_614d2c2bc5_PlaylistManager.class).putExtra(FILENAME, "pl.json"));
		host.settle(3000);
		// Clearing the current playlist means the later checks can only pass if LOAD really read
		// the file.
		Audioplayer_1590728845_614d2c2bc5_PlaylistManager.setCurrentPlaylist(null);
		app.startService(Audioplayer_1590728845_614d2c2bc5_PlaylistManager.createLoadIntent(app, "pl.json"));
		host.settle(3000);

		assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", got.toString());
		// After a load the status is FRESH, not SAVED.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getStatus(app));
		Playlist loaded = Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getCurrentPlaylist();
		assertNotSame(saved, loaded);
		assertEquals(saved.title + " " + saved.id, loaded.title + " " + loaded.id);
		assertEquals(4, loaded.size());
		// The fourth item keeps the live-stream uri from the track arrays, showing that uris
		// survive the file round trip.
		assertEquals("http://127.0.0.1:18765/live", loaded.getItem(3).uri);
	}

	@Test
	public void expandHandsTheServiceTheExpandedList() throws Exception {
		StandInServer.start();
		// The template has no tracks; its id, the screen's class name, is what awaitingPlaylist
		// waits for.
		Playlist template = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication()).build();
		template.id = Audioplayer_1590728845_614d2c2bc5.class.getName();
		Audioplayer_1590728845_614d2c2bc5_PlaylistManager.setCurrentPlaylist(template);
		AudioService audio = new ServiceHost().awaitingPlaylist(template.id, 5);
		// Calling onHandleIntent directly runs the expansion on the test thread; idling afterwards
		// delivers what it posted to the main looper.
		Robolectric.buildIntentService(Audioplayer_1590728845_614d2c2bc5_PlaylistManager.class).create().get()
				.onHandleIntent(ServiceHost.expandIntent("Audioplayer_1590728845_614d2c2bc5"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getCurrentPlaylist().size());
		assertSame(Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
	}
}
