/*
 * Drives AudioService and SoundboardService directly under Robolectric, with no activity, and
 * checks the order of the broadcasts they send through LocalBroadcastManager. setUp gives every
 * ShadowMediaPlayer a 60000 ms duration. It also registers one receiver that turns each
 * STATE_CHANGED, TRACK_CHANGED or ERROR broadcast into a short string in events, so a whole
 * sequence can be compared with one assertEquals. Each test binds a service and hands it a
 * playlist. It then sends intents to onStartCommand and idles the main looper, so posted work and
 * broadcasts have run before it asserts.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, extra and broadcast name is built by appending to this package prefix, so a
     * renamed package breaks every lookup in this class.
     */
    private static final String P = "com.mivorio.dev781143.app1024885.";
    private static final String CC6 = P + "Audioplayer_1590725231_cc6eb53ed9";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the receiver from setUp fills this list. JUnit makes a new test instance per test, so
     * the list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay: every source reports 60000 ms and
        // prepares with no delay, which is why getDuration returns 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent matches only if the filter holds all of its categories, so adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix plus "broadcast.", so an action ending in
                // "broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
                String name = intent.getAction().substring(P.length() + "broadcast.".length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                int track = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
                // Chooses the recorded text: a state extra alone ("Playing"); else name plus error
                // message ("ERROR:Unable to play Gone"); else name plus track index, -1 when
                // absent ("TRACK_CHANGED:0").
                events.add(state != null ? state : message != null ? name + ":" + message : name + ":" + track);
            }
        }, filter);
    }

    /**
     * Two asset tracks owned by CC6, titled "A" and "B", with empty descriptions.
     */
    private static Playlist twoAssets() {
        return new Playlist.PlaylistExpander(CC6, "Sounds").addTracks(new String[]{"chime.wav", "bell.wav"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
    }

    /**
     * Creates the service, then uses the instance the binder refers to rather than the created
     * one. It sets that instance's playlist, which may be null.
     */
    private static <T extends AudioService> T bind(Class<T> type, Playlist playlist) {
        T created = Robolectric.buildService(type).create().get();
        ServiceBinder binder = (ServiceBinder) created.onBind(new Intent(P + "audio.action.START"));
        // The unchecked cast assumes the binder refers to a service of the requested type.
        @SuppressWarnings("unchecked") T service = (T) binder.serviceReference.get();
        service.setPlaylist(playlist);
        return service;
    }

    private static void command(AudioService service, String action, int track) {
        // A track of -1 means the command names no track; startId is always 1 here.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", track), 0, 1);
        // Idling runs everything posted to the main looper, so the resulting broadcasts are in
        // events before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void complete(AudioService service) {
        // Ends the track by calling the player's completion listener directly, as if playback had
        // finished.
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPlaysTheTrackAndBroadcastsPreparingThenPlaying() {
        AudioService service = bind(AudioService.class, twoAssets());
        command(service, service.getPlayAction(), 0);
        // The track change is broadcast before Preparing, and Playing follows once the shadow
        // player has prepared.
        assertEquals("[TRACK_CHANGED:0, Preparing, Playing]", events.toString());
        assertTrue(service.isPlaying());
        assertEquals("A", service.getTrackTitle());
        assertEquals(60000, service.getDuration());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist playlist = twoAssets();
        AudioService service = bind(AudioService.class, playlist);
        command(service, service.getPlayAction(), 0);
        // With ONE_TRACK, completion replays index 0 instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        complete(service);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, completion moves from A to B. A further completion on the last track sends
        // only Stopped and leaves position -1.
        complete(service);
        assertEquals("B", service.getCurrentItem().title);
        events.clear();
        complete(service);
        assertEquals("[Stopped]", events.toString());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void pauseResumeAndStop() {
        AudioService service = bind(AudioService.class, twoAssets());
        command(service, service.getPlayAction(), 0);
        events.clear();
        // With no track given, PLAY after PAUSE resumes the paused track, giving Paused, Playing,
        // Stopped.
        command(service, service.getPauseAction(), -1);
        command(service, service.getPlayAction(), -1);
        command(service, service.getStopAction(), -1);
        assertEquals("[Paused, Playing, Stopped]", events.toString());
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatFailsToLoadBroadcastsError() {
        String url = "http://127.0.0.1:18765/audio/missing.mp3";
        // Makes setting this data source throw, so the service reports Stopped and then an error
        // naming the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not found"));
        Playlist playlist = new Playlist.PlaylistExpander(CC6, "Sounds").addTracks(new String[]{url},
                new String[]{"Gone"}, new String[]{""}, new String[]{"remote"}).build();
        AudioService service = bind(AudioService.class, playlist);
        command(service, service.getPlayAction(), 0);
        assertEquals("[TRACK_CHANGED:0, Preparing, Stopped, ERROR:Unable to play Gone]", events.toString());
    }

    @Test
    public void aFinishedDownloadLoadsItsPlaylistAndPlaysTheTrack() {
        // Starts with no playlist, so the PLAY command below cannot play until one arrives.
        AudioService service = bind(AudioService.class, null);
        Intent load = new Intent(app, AudioService.class).setAction("LOAD");
        // The PLAY intent carries track 1, the playlist id and a PendingIntent. With no playlist,
        // the service fires the PendingIntent, and LOAD is started. onPlaylistLoaded then supplies
        // the list, and the service plays index 1, "B".
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", CC6).putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        AudioService.onPlaylistLoaded(twoAssets());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardRestartsAPlayingTrackAndPausesWhenNoisy() {
        SoundboardService service = bind(SoundboardService.class, twoAssets());
        command(service, P + "soundboard.action.PLAY", 0);
        // Moves to 5000 ms so the effect of a second PLAY on the same track shows: the position
        // goes back to 0 and playback continues.
        shadowOf(service.player).setCurrentPosition(5000);
        command(service, P + "soundboard.action.PLAY", 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        // This is a global broadcast, not a local one; the soundboard reacts to it by pausing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
    }
}
