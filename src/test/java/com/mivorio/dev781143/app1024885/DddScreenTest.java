/*
 * Runs the Audioplayer_1590725232_ddd205b034 activity against its real services and a local HTTP
 * server. Before each test, start() binds AudioService through ServiceHost, sets up the activity
 * and waits until the list shows seven rows. Tests act on views, the options menu and context
 * items, then call host.settle, which runs the services and the main thread so that playback
 * state, toasts, dialogs and saved preferences can be checked. Context items are built as
 * RoboMenuItems whose group id picks the action and whose item id picks the row.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen Audioplayer_1590725232_ddd205b034 with its real services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DddScreenTest {
	/**
	 * Package prefix used to build service extra keys, action names and the preferences file name.
	 */
	private static final String P = "com.mivorio.dev781143.app1024885.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host;
	/**
	 * Kept so that tests can recreate or replace the activity; stop() tears down whichever one is
	 * current.
	 */
	private ActivityController<Audioplayer_1590725232_ddd205b034> controller;
	private Audioplayer_1590725232_ddd205b034 screen;

	@Before
	public void start() throws Exception {
		StandInServer.start();
		host = new ServiceHost().bind(AudioService.class);
		controller = Robolectric.buildActivity(Audioplayer_1590725232_ddd205b034.class).setup();
		screen = controller.get();
		// Seven rows are the four array entries with the podcast entry replaced by its three
		// episodes.
		await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 7);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/** Runs the services and the main thread until done holds (background fetches may take a while). */
	private void await(BooleanSupplier done) throws Exception {
		// At most 100 rounds of host.settle(100); if done never holds it returns silently, and the
		// next assertion fails instead.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			host.settle(100);
		}
	}

	/**
	 * Group 6 opens the track-info dialog; the wait is for its title_text view, because the dialog
	 * can appear after background work.
	 */
	private Dialog trackInfo(int row) throws Exception {
		rowMenu(6, row);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private RecyclerView rows() {
		return (RecyclerView) view(R.id.recycler);
	}

	private void click(int id) throws Exception {
		view(id).performClick();
		host.settle(2000);
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.settle(2000);
	}

	/**
	 * Calls onContextItemSelected directly with the row index as the item id, so no long press or
	 * menu inflation is involved.
	 */
	private void rowMenu(int group, int row) throws Exception {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.settle(2000);
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	@Test
	public void rowsShowThePlaylistAndATapPlaysThatRow() throws Exception {
		String[] titles = {"Chime", "Bell", "Remote tone", "Live radio", "Episode 1", "Episode 2", "Episode 3"};
		assertEquals(titles.length, rows().getAdapter().getItemCount());
		// Only the children the RecyclerView has laid out are compared, which may be fewer than
		// seven.
		for (int i = 0; i < rows().getChildCount(); i++) {
			assertEquals(titles[i], ((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		// Row 1 is "Bell"; playing it swaps the play and pause buttons.
		rows().getChildAt(1).performClick();
		host.settle(2000);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Bell", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		rows().getChildAt(0).performClick();
		host.settle(2000);
		assertEquals("Chime", service().getCurrentItem().title);
		assertEquals("Chime", text(R.id.track_title));
	}
	@Test
	public void launchExtraPlaysThatRowWhileTheServiceIsStopped() throws Exception {
		// The screen built in start() is destroyed first so that a new one is launched with
		// AutoPlayTrack 1.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audioplayer_1590725232_ddd205b034.class, new Intent().putExtra("AutoPlayTrack", 1)).setup();
		screen = controller.get();
		await(() -> service().isPlaying());
		assertEquals("Bell", service().getCurrentItem().title);
	}

	@Test
	public void pauseNextAndPrevious() throws Exception {
		rows().getChildAt(0).performClick();
		host.settle(2000);
		// From "Chime", next moves to row 1 "Bell" and prev returns to row 0.
		click(R.id.next);
		assertEquals("Bell", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Chime", text(R.id.track_title));
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatButtons() throws Exception {
		// The shuffle toggle both shows a toast and stores PLAYLIST_MODE in the screen's
		// preferences.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		// Repeat cycles on each click, so the order matters: the first click gives single-track
		// repeat with the repeat-one icon, and the second gives ALL_TRACKS with the plain repeat
		// icon.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void seekBarSeeksThePlayingTrack() throws Exception {
		rows().getChildAt(0).performClick();
		host.settle(2000);
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		// Progress 30000 out of a max of 60000 is shown as "0:30", so the bar counts milliseconds;
		// the service position may differ by up to 1000.
		assertEquals(60000, bar.getMax());
		// fromUser is true; the listener is expected to seek the service, not just redraw.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, service().getPosition(), 1000);
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void menuSharesRefreshesStopsAndSetsModes() throws Exception {
		// Row 2 is the remote track, whose URL the share text carries after the title.
		rows().getChildAt(2).performClick();
		host.settle(2000);
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Remote tone") + " http://127.0.0.1:18765/audio/remote.wav", share.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		// No settle here, so the started EXPAND service and the expanded refresh action view are
		// seen before the expansion finishes.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals(P + "Audioplayer_1590725232_ddd205b034.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		// Once settled, the action view collapses, the manager reports SAVED, and the rebuilt list
		// still has seven rows.
		host.settle(5000);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1590725232_ddd205b034_PlaylistManager.getStatus(screen));
		assertEquals(7, rows().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoOfAnAssetAndOfALiveStreamSurvivesRecreation() throws Exception {
		Dialog dialog = trackInfo(0);
		assertEquals("Chime", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A short chime", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		// Recreation goes through the saved-state path; the dialog shown afterwards must still
		// show "Chime".
		controller.recreate();
		screen = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().dismiss();
		// Robolectric restores no managed dialog; Android creates and prepares it again from the restored state
		screen.showDialog(2);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Chime", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// Removed so that the later trackInfo call builds a fresh dialog rather than reusing this
		// one.
		screen.removeDialog(2);
		// Recreation rebuilds the adapter, so the rows are waited for again before the next
		// context item.
		await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 7);
		dialog = trackInfo(3);
		// Row 3 is the live stream; its title gains the now-playing text that the server reports,
		// and the shoutcast line shows a bitrate of 128.
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().matches("Live radio\\s+Stand-in Song"));
		assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void rowMenuSharesAndSetsSoundsOnceAllowed() throws Exception {
		// Group 4 shares through startActivityForResult, with title and URL joined into the one
		// listening_to argument, unlike the options menu share.
		rowMenu(4, 2);
		assertEquals(screen.getString(R.string.listening_to, "Remote tone http://127.0.0.1:18765/audio/remote.wav"),
				shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));
		// Storage is mounted but the write-settings op is denied, so group 3 first asks for
		// settings access in a dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		rowMenu(3, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		// The op is allowed before the activity result arrives, so the screen moves on to request
		// the storage permission.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		// A grant result of 0 is PERMISSION_GRANTED, which starts SetRingtoneService with the
		// "Bell" item from row 1.
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Bell", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage already granted, group 2 on the live stream row is refused with a toast
		// naming the notification sound.
		rowMenu(2, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	private void writeSettings(int mode) {
		// Sets the write-settings app op for this process's uid and package, which the screen's
		// permission path reads.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private android.content.SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the screen stores PLAYLIST_MODE and REPEAT_MODE in this file.
		return screen.getSharedPreferences(P + "AudioActivity", 0);
	}
}
