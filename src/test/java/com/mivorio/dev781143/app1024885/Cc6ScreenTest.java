/*
 * Runs screen Audioplayer_1590725231_cc6eb53ed9 with a bound AudioService, its playlist manager
 * and StandInServer serving the feed. start() binds the service, builds the activity and waits in
 * expanded() until the manager reports SAVED with seven loaded items. Each action helper then
 * calls host.settle so the service and manager finish before assertions. The screen is always
 * destroyed after each test so its LocalBroadcastManager receivers do not leak into the next one.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen Audioplayer_1590725231_cc6eb53ed9, run with the real services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class Cc6ScreenTest {
	/**
	 * The uri of row 2, compared with the current item and with the share text.
	 */
	private static final String REMOTE = "http://127.0.0.1:18765/audio/remote.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	private AudioService service;
	private ActivityController<Audioplayer_1590725231_cc6eb53ed9> controller;
	private Audioplayer_1590725231_cc6eb53ed9 screen;
	private RecyclerView list;

	@Before
	public void start() throws Exception {
		StandInServer.start();
		host = new ServiceHost().bind(AudioService.class);
		service = host.service(AudioService.class);
		// The service is bound before the activity is built, so the screen can reach it when it
		// starts.
		controller = Robolectric.buildActivity(Audioplayer_1590725231_cc6eb53ed9.class).setup();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		expanded();
	}

	/** Leaves no receiver behind in the process-wide LocalBroadcastManager. */
	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/** Runs the app until the manager has expanded and saved the list (its feed comes over HTTP on its worker). */
	private void expanded() throws Exception {
		// Up to 60 rounds of settle(1000), stopping once the status is SAVED and the loaded
		// playlist has 7 items; if the limit passes, the tests' own assertions fail instead.
		for (int i = 0; i < 60 && !(Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED
				&& Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.getLoadedPlaylist().size() == 7); i++) {
			host.settle(1000);
		}
		// Two more seconds let the list and service pick up the saved playlist before a test
		// begins.
		host.settle(2000);
	}

	private String rowTitle(int i) {
		// Reads the title view of laid-out child i, so i must be a row that the tall window has
		// placed.
		return ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.settle(3000);
	}

	private void tapRow(int i) throws Exception {
		list.getChildAt(i).performClick();
		host.settle(3000);
	}

	/**
	 * Sends a context menu item built from a group and an item id straight to
	 * onContextItemSelected, then waits 5000 ms for any dialog or ringtone work.
	 */
	private void rowMenu(int group, int index) throws Exception {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.settle(5000);
	}

	@Test
	public void rowsShowItsPlaylistExpandedFromTheFeed() {
		assertEquals(7, list.getAdapter().getItemCount());
		// Here row 0 is "Chime", row 3 is the live stream and row 4 is the first feed episode.
		assertEquals("Chime", rowTitle(0));
		assertEquals("Live stream", rowTitle(3));
		assertEquals("Episode 1", rowTitle(4));
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.readStatus(screen));
	}

	@Test
	public void tapPlaysThatRowThenNextPreviousPause() throws Exception {
		// Tapping row 2 plays the remote track and shows the pause button.
		tapRow(2);
		assertTrue(service.isPlaying());
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// From row 2, next reaches row 3, "Live stream"; two prev steps then reach row 1, "Bell".
		click(R.id.next);
		assertEquals("Live stream", service.getCurrentItem().title);
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Bell", service.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(service.isPaused());
		// Pausing swaps the pause button for the play button.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void launchExtraPlaysThatTrack() throws Exception {
		// The activity from start() is destroyed first so only one screen is registered. The new
		// one gets AutoPlayTrack 1 and should play row 1, "Bell". The field is reassigned, so
		// @After destroys this second screen.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audioplayer_1590725231_cc6eb53ed9.class,
				new Intent(app, Audioplayer_1590725231_cc6eb53ed9.class).putExtra("AutoPlayTrack", 1)).setup();
		host.settle(5000);
		assertTrue(service.isPlaying());
		assertEquals("Bell", service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeat() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		// Two taps on repeat end at ALL_TRACKS with the repeating_all_songs toast.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void shareNamesThePlayingTrackAndItsAddress() throws Exception {
		tapRow(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The SEND text is listening_to formatted with the title, then a space and the uri.
		assertEquals(app.getString(R.string.listening_to, "Remote tone") + " " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgain() throws Exception {
		Playlist before = Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.getLoadedPlaylist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// Refresh starts EXPAND and empties the loaded playlist at once; expanded() then waits
		// until it holds 7 items again.
		assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
		assertEquals(0, Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.getLoadedPlaylist().size());
		expanded();
		Playlist after = Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.getLoadedPlaylist();
		assertTrue(after != before && after.isSamePlaylist(before));
		// The new object keeps the old identity, and the adapter shows the refreshed items, with
		// item 6 "Episode 3".
		assertEquals("Episode 3", ((PlaylistAdapter) list.getAdapter()).getItem(6).title);
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
		// Group 6, item 3 opens the info dialog for the live-stream row. Its title starts with the
		// row title and ends with the song text the test expects, and the shoutcast text is
		// visible.
		rowMenu(6, 3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.startsWith("Live stream") && title.endsWith("Stand-in Song"));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void rowMenuSetsTheRingtone() throws Exception {
		// Write permission is granted and storage is reported as mounted before group 1, item 0 is
		// chosen; the check is only that a default ringtone URI is then set.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		rowMenu(1, 0);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
	}
}
