/*
 * Checks Audioplayer_1590725231_cc6eb53ed9_PlaylistManager the same two ways: a playlist built
 * from resource arrays is saved to a file, cleared and loaded back, and an EXPAND run on an empty
 * template hands the grown list to an AudioService. Because the manager does its work on its own
 * thread, await polls readStatus between host.settle calls rather than settling for a fixed time.
 * The SAVED and LOADED broadcasts are collected by a local receiver, and their order is checked
 * along with every item's uri and title.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audioplayer_1590725231_cc6eb53ed9_PlaylistManager: a playlist it saved is what a later LOAD brings back. */
@RunWith(RobolectricTestRunner.class)
public class Cc6PlaylistManagerTest {
	/**
	 * Prefix of this manager's action and broadcast names; broadcasts end in "broadcast." plus the
	 * event name.
	 */
	private static final String P = "com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.";

	/** The manager works on its own thread: runs the app until it reports the status (or 10 s pass). */
	private static void await(ServiceHost host, Application app, PlaylistStatus status) throws Exception {
		// Up to 20 rounds of settle(500), leaving as soon as the status matches. If it never
		// matches, the loop just ends and the caller's readStatus assertion fails with the actual
		// value.
		for (int i = 0; i < 20 && Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.readStatus(app) != status; i++) {
			host.settle(500);
		}
		// A last settle lets the broadcast that follows the status change arrive before the caller
		// checks the list.
		host.settle(500);
	}

	@Test
	public void loadAfterSave() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost host = new ServiceHost();
		final List<String> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "broadcast.PLAYLIST_SAVED");
		filter.addAction(P + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 10 skips "broadcast.", leaving "PLAYLIST_SAVED" or "PLAYLIST_LOADED".
				broadcasts.add(intent.getAction().substring(P.length() + 10));
			}
		}, filter);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = "Audioplayer_1590725231_cc6eb53ed9/playlist_0";
		builder.ownerClassName = "com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9";
		Playlist saved = builder.withTracks(app, R.array.Audioplayer_1590725231_cc6eb53ed9_track_files,
				R.array.Audioplayer_1590725231_cc6eb53ed9_track_titles, R.array.Audioplayer_1590725231_cc6eb53ed9_track_descriptions,
				R.array.Audioplayer_1590725231_cc6eb53ed9_track_types).build();
		// setLoadedPlaylist is this manager's way to set the playlist that SAVE writes.
		Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.setLoadedPlaylist(saved);
		app.startService(new Intent(P + "action.SAVE", null, app, Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.class)
				.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME", "cc6.json"));
		await(host, app, PlaylistStatus.SAVED);
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.readStatus(app));

		// Cleared so that the playlist checked after LOAD can only have come from the file.
		Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.setLoadedPlaylist(null);
		app.startService(Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.createLoadIntent(app, "cc6.json"));
		// A successful load leaves the status FRESH.
		await(host, app, PlaylistStatus.FRESH);
		Playlist loaded = Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.getLoadedPlaylist();
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
		assertNotSame(saved, loaded);
		// Identity is checked with isSamePlaylist, and the loop then compares uri and title item
		// by item over all four tracks.
		assertTrue(loaded.isSamePlaylist(saved));
		assertEquals(4, loaded.size());
		for (int i = 0; i < saved.size(); i++) {
			assertEquals(saved.getItem(i).uri, loaded.getItem(i).uri);
			assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
		}
	}

	@Test
	public void expandHandsTheServiceTheExpandedList() throws Exception {
		// The server is started before expanding, because expansion reads its feed over HTTP.
		StandInServer.start();
		Playlist template = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication()).build();
		// The id is the owner's full class name, the value awaitingPlaylist waits on.
		template.id = "com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9";
		Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.setLoadedPlaylist(template);
		AudioService audio = new ServiceHost().awaitingPlaylist(template.id, 5);
		// onHandleIntent is called directly, so expansion finishes before the next line; idle then
		// runs what it posted to the main looper.
		Robolectric.buildIntentService(Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.class).create().get()
				.onHandleIntent(ServiceHost.expandIntent("Audioplayer_1590725231_cc6eb53ed9"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.getLoadedPlaylist().size());
		assertSame(Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.getLoadedPlaylist(), audio.getPlaylist());
	}
}
