/*
 * Runs a soundboard on top of AudioService by turning incoming action intents into playback calls
 * such as play, pause, skip, stop, rewind and URL playback. A receiver registered in onCreate and
 * removed in onDestroy turns audio-becoming-noisy broadcasts into a pause request sent through the
 * same onStartCommand dispatch. Audio focus is requested for transient gain with ducking: on
 * Android O and later through one cached AudioFocusRequest, earlier through the legacy call. The
 * shared audioFocus state keeps repeated requests or abandons from being sent twice. Once the
 * player is prepared, the service marks itself Playing, updates the notification text and starts
 * the player.
 */
package com.mivorio.dev781143.app1024885;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildFocusRequest and then reused, so requestFocus and abandonFocus hand the
     * same request object to the helper.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Pause playback when the audio output is about to become noisy (e.g. headphones unplugged)
                Intent pauseIntent = new Intent("com.mivorio.dev781143.app1024885.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev781143.app1024885.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // The pause intent is passed straight to onStartCommand in this process rather
                // than sent to the system, so it is routed to pausePlayback(true).
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
                // Registered on the application context, and any exception is swallowed so service
                // creation continues without the noisy-output pause.
                getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Any exception is ignored, for example when the receiver was never registered because
            // registration failed in onCreate.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, and an action matching none of the branches is ignored.
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev781143.app1024885.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev781143.app1024885.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev781143.app1024885.soundboard.action.SKIP".equals(action)) {
                skipTrack();
            } else if ("com.mivorio.dev781143.app1024885.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev781143.app1024885.soundboard.action.REWIND".equals(action)) {
                rewindTrack();
            } else if ("com.mivorio.dev781143.app1024885.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev781143.app1024885.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev781143.app1024885.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want it to restart in case it's killed.
    }

    /**
     * These getters return the same action strings that onStartCommand matches, so intents built
     * from them are routed back here.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev781143.app1024885.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev781143.app1024885.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev781143.app1024885.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev781143.app1024885.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() { return "com.mivorio.dev781143.app1024885.soundboard.action.REWIND"; }

    @Override
    final int getForegroundType() {
        return 1;
    }

    @Override
    final int getBackgroundType() {
        return 2;
    }

    @Override
    protected final void onSourceSet(String path) {}

    @Override
    final void play(Intent intent) {
        // If we're playing, restart the track we were playing
        if (playerState == PlayerState.Playing && player != null
                && player.supports(PlayerFeatures.Operation.SEEK_TO))
            player.seekTo(0);
        // When the player lacks SEEK_TO, or nothing is playing, only the base play runs.
        super.play(intent);
    }

    @Override
    protected final void onTrackLoaded(String path, long length) {}

    @Override
    final void requestFocus() {
        // Focus is requested only when not already FOCUSED and a helper exists, and the state
        // changes only if the helper reports success. Otherwise the next call tries again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(buildFocusRequest())) {
                audioFocus = FocusState.FOCUSED;
            }
        } else {
            if (audioFocus != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocusLegacy(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocus = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if(focusRequest == null) {
            // setWillPauseWhenDucked(true) stops the system from ducking automatically, so duck
            // events reach the listener, which is audioFocusHelper. Delayed focus gain also
            // depends on that listener being set.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getPlaybackAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void abandonFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Mirrors requestFocus: the request is abandoned only while FOCUSED, and the state
            // returns to NO_FOCUS only when the helper confirms.
            if (audioFocus == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(buildFocusRequest())) {
                audioFocus = FocusState.NO_FOCUS;
            }
        } else {
            if (audioFocus == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocusLegacy()) {
                audioFocus = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing and the notification reads like "title (playing)" before
        // startPlayer runs.
        setPlayerState(PlayerState.Playing);

        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void onPlaybackStart() {}
    @Override
    protected final void onPlaybackPause() {}
    @Override
    protected final void onPlaybackStop() {}
    @Override
    protected final void onPlaybackComplete() {}
}
