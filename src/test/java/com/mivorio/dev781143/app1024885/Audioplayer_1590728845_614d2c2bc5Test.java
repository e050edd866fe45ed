/*
 * Runs screen Audioplayer_1590728845_614d2c2bc5 end to end: an AudioService bound through
 * ServiceHost, the activity built by Robolectric, and its playlist manager, with StandInServer
 * started first. Before each test, expanded() waits until the manager reports SAVED and the
 * RecyclerView shows seven rows. The tests then tap rows, buttons and menu items, and call
 * host.settle so service work and broadcasts finish before they check the service and the views.
 * The tall window qualifier lets the rows used here be laid out, so getChildAt reaches them.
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

/** The screen Audioplayer_1590728845_614d2c2bc5 with the real services, its manager and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class Audioplayer_1590728845_614d2c2bc5Test {
	/**
	 * The uri of row 2; both the current item and the share text are compared with it.
	 */
	private static final String REMOTE = "http://127.0.0.1:18765/audio/remote.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	private AudioService service;
	private ActivityController<Audioplayer_1590728845_614d2c2bc5> controller;
	private Audioplayer_1590728845_614d2c2bc5 screen;
	private RecyclerView list;

	@Before
	public void start() throws Exception {
		StandInServer.start();
		host = new ServiceHost().bind(AudioService.class);
		service = host.service(AudioService.class);
		// The service is bound before setup() creates, starts and resumes the activity, so the
		// service already exists when the screen appears.
		controller = Robolectric.buildActivity(Audioplayer_1590728845_614d2c2bc5.class).setup();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		expanded();
	}

	/** Stops the screen, so its receivers (on the process-wide LocalBroadcastManager) leave with it. */
	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/** Runs the app until the manager has expanded the list from the feed and saved it. */
	private void expanded() throws Exception {
		// At most 20 rounds of settle(1000), stopping early once the status is SAVED and the
		// adapter has 7 items. If the limit passes, nothing fails here; the tests' own assertions
		// fail instead.
		for (int i = 0; i < 20 && !(Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED
				&& list.getAdapter() != null && list.getAdapter().getItemCount() == 7); i++) {
			host.settle(1000);
		}
		// One more settle lets work that follows the save finish before a test begins.
		host.settle(1000);
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.settle(2000);
	}

	/**
	 * Calls onContextItemSelected directly with a menu item carrying the group and item id. The
	 * tests use (6, 3) for the info dialog of the Live stream row and (1, 0) for the ringtone.
	 */
	private void rowMenu(int group, int index) throws Exception {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.settle(4000);
	}

	@Test
	public void rowsShowItsPlaylist() {
		// The seven rows come from the expanded feed: row 0 is "Bell" and item 4 is "Episode 1".
		assertEquals(7, list.getAdapter().getItemCount());
		assertEquals("Bell", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Episode 1", ((PlaylistAdapter) list.getAdapter()).getItem(4).title);
	}

	@Test
	public void tapPlaysThatRowThenPauseNextPrevious() throws Exception {
		// Row 2 is the remote track, so tapping it makes REMOTE the current uri and shows the
		// pause button.
		list.getChildAt(2).performClick();
		host.settle(2000);
		assertTrue(service.isPlaying());
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(service.isPaused());
		// From row 2, next gives row 3, "Live stream"; two prev steps then land on row 1, "Chime".
		click(R.id.next);
		assertEquals("Live stream", service.getCurrentItem().title);
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Chime", service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeat() throws Exception {
		// The first tap on shuffle turns it on and shows a toast. The first tap on repeat sets
		// ONE_TRACK.
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}

	@Test
	public void menuSharesThePlayingTrackAndRefreshExpandsAgain() throws Exception {
		list.getChildAt(2).performClick();
		host.settle(2000);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		// The share text is listening_to formatted with the playing title, then a space and the
		// track uri.
		assertEquals(app.getString(R.string.listening_to, "Remote tone") + " " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));

		// Refresh starts the EXPAND action. After expansion there is a new playlist object with
		// the same identity and 7 items, and the service holds that same object.
		Playlist before = Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getCurrentPlaylist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
		expanded();
		Playlist after = Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getCurrentPlaylist();
		assertTrue(after != before && after.isSamePlaylist(before) && after.size() == 7);
		assertTrue(service.getPlaylist() == after);
	}

	@Test
	public void rowMenuShowsTrackInfoAndSetsTheRingtone() throws Exception {
		rowMenu(6, 3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.startsWith("Live stream") && title.endsWith("Stand-in Song"));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

		// Write permission is granted and storage is reported as mounted before the ringtone item
		// is chosen; the check is only that a default ringtone URI is then set.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		rowMenu(1, 0);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
	}
}
