/*
 * Drives the two playlist manager IntentServices through onHandleIntent and checks the local
 * broadcasts they answer with. Each broadcast is recorded in received as the last segment of its
 * action, plus ":" and the STATUS extra when there is one. Static state links the steps:
 * setCurrentPlaylist seeds the manager's current playlist before SAVE or EXPAND, and clearing it
 * before LOAD means a later getCurrentPlaylist can only hold what was read back from the file.
 * Broadcasts are delivered on the main looper, so every path idles it before reading received. The
 * cancel test runs the expansion on its own thread against a server that holds back its reply.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ddd205b034 and c6ff7c171c PlaylistManagers, started by intent as the screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class DddPlaylistManagersTest {
	/**
	 * Prefix for the Audioplayer_1590725232_ddd205b034 manager; the tests append "action.NAME" for
	 * commands and "broadcast.NAME" for replies.
	 */
	private static final String D = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.";
	private static final String C = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_c6ff7c171c.PlaylistManager.";
	/**
	 * Extra-key prefix shared by both managers, used for FILENAME, STATUS, MAX_AGE_MILLISECS and
	 * SAVE_AFTER_EXPANDING.
	 */
	private static final String X = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in delivery order by the receiver that listen registers; each test runs on a fresh
	 * instance, so the list starts empty.
	 */
	private final List<String> received = new ArrayList<>();

	/** A manager whose one podcast entry points at a feed that answers only once the test lets it. */
	public static class SlowFeedManager extends Audioplayer_1590725232_ddd205b034_PlaylistManager {
		/**
		 * Static so that it is set before buildIntentService creates the instance, and read again
		 * on every array lookup.
		 */
		static String feed;
		@Override public Resources getResources() {
			Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override public String[] getStringArray(int id) {
					// Every lookup yields a one-element array: the track types array gives
					// "podcast" and any other array (files, titles, descriptions) gives feed, so
					// the manager expands exactly one podcast whose feed is the slow server.
					return new String[] {id == R.array.Audioplayer_1590725232_ddd205b034_track_types ? "podcast" : feed};
				}
			};
		}
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// Five reply kinds for each of the two managers, ten actions in all.
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(D + "broadcast." + b);
			filter.addAction(C + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(X + "STATUS");
				// The regex strips everything up to the last dot, so D +
				// "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is recorded as
				// "PLAYLIST_NOT_LOADED:STALE".
				received.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	/**
	 * Builds from the ddd205b034 resource arrays, which give four entries
	 * (loadTellsFreshFromStaleAndMissing checks the size) with "Chime" first.
	 */
	private Playlist fixed() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = "Audioplayer_1590725232_ddd205b034/playlist_2";
		builder.ownerClassName = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034";
		return builder.withTracks(app, R.array.Audioplayer_1590725232_ddd205b034_track_files, R.array.Audioplayer_1590725232_ddd205b034_track_titles,
				R.array.Audioplayer_1590725232_ddd205b034_track_descriptions, R.array.Audioplayer_1590725232_ddd205b034_track_types).build();
	}

	private static Intent expand(String filename) {
		// SAVE_AFTER_EXPANDING is why expandFromTheArraysThenSave expects PLAYLIST_SAVED right
		// after PLAYLIST_EXPANDED.
		return ServiceHost.expandIntent("Audioplayer_1590725232_ddd205b034")
				.putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * A new service instance per call handles the intents synchronously in order on the calling
	 * thread; only the static current playlist and the written files carry over between calls.
	 */
	private Audioplayer_1590725232_ddd205b034_PlaylistManager ddd(Intent... intents) {
		Audioplayer_1590725232_ddd205b034_PlaylistManager manager = Robolectric.buildIntentService(Audioplayer_1590725232_ddd205b034_PlaylistManager.class).create().get();
		for (Intent intent : intents) {
			manager.onHandleIntent(intent);
		}
		// Without this idle the queued broadcasts would not yet be in received.
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	@Test
	public void loadTellsFreshFromStaleAndMissing() throws Exception {
		Audioplayer_1590725232_ddd205b034_PlaylistManager.setCurrentPlaylist(fixed());
		ddd(new Intent(D + "action.SAVE").putExtra(X + "FILENAME", "d.json"));
		// Cleared so the following LOAD can only succeed by reading d.json back.
		Audioplayer_1590725232_ddd205b034_PlaylistManager.setCurrentPlaylist(null);
		ddd(Audioplayer_1590725232_ddd205b034_PlaylistManager.newLoadIntent(app, "d.json"));
		assertEquals(4, Audioplayer_1590725232_ddd205b034_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1590725232_ddd205b034_PlaylistManager.getStatus(app));
		// With d.json at least 20 ms old, a MAX_AGE_MILLISECS of 10 makes the next load report
		// STALE rather than load it.
		Thread.sleep(20);
		ddd(new Intent(D + "action.LOAD").putExtra(X + "FILENAME", "d.json").putExtra(X + "MAX_AGE_MILLISECS", 10L),
				Audioplayer_1590725232_ddd205b034_PlaylistManager.newLoadIntent(app, "none.json"));
		assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:NOT_FOUND]", received.toString());
	}

	@Test
	public void expandFromTheArraysThenSave() throws Exception {
		StandInServer.start();
		// An empty playlist whose id is the owner class name is enough for EXPAND to rebuild the
		// list from the arrays.
		Playlist template = new Playlist.PlaylistBuilder(app).build();
		template.id = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034";
		Audioplayer_1590725232_ddd205b034_PlaylistManager.setCurrentPlaylist(template);
		// The returned service is later compared by identity with the manager's current playlist.
		AudioService audio = new ServiceHost().awaitingPlaylist(template.id, 5);
		ddd(expand("e.json"));
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
		// the service plays a feed episode from the expanded list, not the list before it
		assertSame(Audioplayer_1590725232_ddd205b034_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1590725232_ddd205b034_PlaylistManager.getStatus(app));
		// four entries of the arrays, the feed's three episodes in place of the podcast one
		assertEquals(7, Audioplayer_1590725232_ddd205b034_PlaylistManager.getCurrentPlaylist().size());
		// Saving writes into the app's private files directory, where getFileStreamPath finds
		// e.json.
		assertTrue(app.getFileStreamPath("e.json").length() > 0);
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// asked shows that the manager's fetch has reached the server; release lets the handler
		// answer 404 only afterwards, so the expansion is still in flight when CANCEL arrives.
		final CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		// Port 0 takes any free port, which is read back for the feed URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
				exchange.sendResponseHeaders(404, -1);
			} catch (Exception e) {
				// the client has gone
			}
			exchange.close();
		});
		server.start();
		SlowFeedManager.feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
		final SlowFeedManager manager = Robolectric.buildIntentService(SlowFeedManager.class).create().get();
		Audioplayer_1590725232_ddd205b034_PlaylistManager.setCurrentPlaylist(fixed());
		// onHandleIntent blocks on the fetch, so it runs on its own thread while this thread sends
		// CANCEL.
		Thread worker = new Thread(() -> manager.onHandleIntent(expand("c.json")));
		worker.start();
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// CANCEL goes in through onStartCommand because the handling thread is busy; the expected
		// outcome is ERROR:CANCELLED_EXPANDING with no EXPANDED or SAVED.
		manager.onStartCommand(new Intent(D + "action.CANCEL"), 0, 2);
		worker.join(10000);
		// Releasing only after the join keeps the server from answering before the cancellation
		// has taken effect.
		release.countDown();
		server.stop(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[ERROR:CANCELLED_EXPANDING]", received.toString());
	}

	@Test
	public void c6ffLoadsWhatItSaved() {
		// Same save, clear and load round trip, but this manager exposes buildLoadIntent and
		// readStatus.
		Audioplayer_1590725232_c6ff7c171c_PlaylistManager manager = Robolectric.buildIntentService(Audioplayer_1590725232_c6ff7c171c_PlaylistManager.class).create().get();
		Audioplayer_1590725232_c6ff7c171c_PlaylistManager.setCurrentPlaylist(fixed());
		manager.onHandleIntent(new Intent(C + "action.SAVE").putExtra(X + "FILENAME", "c6.json"));
		Audioplayer_1590725232_c6ff7c171c_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(Audioplayer_1590725232_c6ff7c171c_PlaylistManager.buildLoadIntent(app, "c6.json"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", received.toString());
		assertEquals("Chime", Audioplayer_1590725232_c6ff7c171c_PlaylistManager.getCurrentPlaylist().getItem(0).title);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1590725232_c6ff7c171c_PlaylistManager.readStatus(app));
	}

	@Test
	public void c6ffExpandHandsTheServiceTheExpandedList() throws Exception {
		StandInServer.start();
		Audioplayer_1590725232_c6ff7c171c_PlaylistManager.setCurrentPlaylist(fixed());
		// fixed() builds a second playlist only to get the id that the service waits for.
		AudioService audio = new ServiceHost().awaitingPlaylist(fixed().id, 5);
		Robolectric.buildIntentService(Audioplayer_1590725232_c6ff7c171c_PlaylistManager.class).create().get()
				.onHandleIntent(expand("").setAction(C + "action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[PLAYLIST_EXPANDED]", received.toString());
		assertSame(Audioplayer_1590725232_c6ff7c171c_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
	}
}
