/*
 * Plays a playlist's tracks as a bound and started service. Start intents carrying the
 * get...Action() strings drive play, pause, stop, skip and rewind, while bound screens set the
 * playlist and read the state. prepare builds a fresh Player for each track and prepares it
 * asynchronously. onPrepared then takes audio focus, starts playback and enters the foreground,
 * and onCompletion either advances the playlist or stops. State, titles, track changes and errors
 * go out as local broadcasts, and a static instance lets playlist managers trigger a deferred
 * auto-play on the main thread.
 */
package com.mivorio.dev781143.app1024885;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind it, hand it their playlist and send it the
 * get...Action() intents; it reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepare until onPrepared or an error; Stopped follows stopPlayback.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    public enum FocusState { NO_FOCUS, FOCUSED }

    private static final String PREFIX = "com.mivorio.dev781143.app1024885.";
    private static final String CHANNEL_ID = "audio_playback";

    // The running service, for the playlist managers' static hooks
    private static AudioService instance;

    /** Track a pending download auto-play starts at. */
    public int startIndex = 0;
    /**
     * Set by a PLAY for a playlist the service does not hold, and cleared when that playlist
     * arrives; autoPlayPlaylistId names the list being awaited.
     */
    private boolean autoPlay = false;
    private String autoPlayPlaylistId;

    /**
     * In the shown code it is written only through setPlayerState, so every change is broadcast.
     */
    PlayerState playerState = PlayerState.Stopped;
    /**
     * Null after releasePlayer until the next prepare; getPosition and getDuration touch it only
     * while Playing or Paused.
     */
    Player player;
    FocusState audioFocus = FocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    /**
     * Built once and reused, so abandoning focus passes the same request that was granted.
     */
    private AudioFocusRequest gainRequest;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The uri given to prepare, passed to onTrackLoaded once the player is ready.
     */
    private String currentPath;
    private String currentTitle = "";
    private String nowPlayingText = "";
    private String notificationText = "";
    /**
     * True for a LIVE playlist track; a live track reports no duration and cannot be sought.
     */
    private boolean live;

    /** MediaPlayer that knows whether its track can be sought. */
    static class Player extends MediaPlayer implements PlayerFeatures {
        /**
         * Set to !live in startPlayer; supports answers every operation with this one flag.
         */
        boolean seekable;

        @Override
        public boolean supports(Operation operation) {
            return seekable;
        }
    }

    /** Requests and abandons audio focus, and pauses or resumes playback as focus comes and goes. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Obtained when the helper is built in onCreate, once the service has a context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        /**
         * Set by a transient loss during playback, so the next gain resumes; any gain clears it.
         */
        private boolean resumeOnGain;

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocusLegacy(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusLegacy() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only if the pause came from a transient loss and the track is still
                // paused.
                if (resumeOnGain && playerState == PlayerState.Paused) {
                    resumePlayback();
                }
                resumeOnGain = false;
            } else if (playerState == PlayerState.Playing) {
                // A transient loss keeps the focus request so playback resumes when focus returns
                resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS;
                if (!resumeOnGain) {
                    audioFocus = FocusState.NO_FOCUS;
                }
                // Focus is not abandoned here, so after a transient loss the request stays
                // registered to receive the gain.
                pausePlayback(false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks reach the service through instance; onDestroy clears it only if it
        // still points here.
        instance = this;
        audioFocusHelper = new AudioFocusHelper();
        // Notification channels exist only from Android O on; startPlayer posts its notification
        // on CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and focus before instance is cleared.
        stopPlayback();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and so is any action that matches none of the five.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            }
        }
        // A killed service is not restarted until something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * onStartCommand compares against these methods, so an override changes which action it
     * accepts.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * These values fill the PLAYER_TYPE extra of STATE_CHANGED; both are 0 here.
     */
    int getForegroundType() {
        return 0;
    }

    int getBackgroundType() {
        return 0;
    }

    /** A playlist manager loaded a list; it starts a pending download auto-play of that list. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper, so the check and the playback run on the main thread whatever
        // thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A list with another id, or one where startIndex is not valid, is ignored, and
                // auto-play stays pending.
                if (service != null && loaded != null && service.autoPlay && loaded.id != null
                        && loaded.id.equals(service.autoPlayPlaylistId) && loaded.isValidIndex(service.startIndex)) {
                    // Cleared before playing, so a later load of the same list does not restart
                    // it.
                    service.autoPlay = false;
                    service.playlist = loaded;
                    service.playTrack(service.startIndex);
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist is handled exactly like a loaded one.
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return playerState != PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return hasTrack() && live;
    }

    public int getPosition() {
        // Returns -1 while Stopped or Preparing.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Also -1 for live tracks, which have no fixed length.
        return (isPlaying() || isPaused()) && !live ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Only a player started with seekable set, meaning a non-live track, seeks.
        // POSITION_CHANGED carries the requested ms, not a position read back from the player.
        if (player != null && player.supports(PlayerFeatures.Operation.SEEK_TO)) {
            player.seekTo(ms);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public String getTrackTitle() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY: resumes a paused track or plays TRACK_INDEX of the playlist. With a PLAYLIST_ID the service does not
     * hold (a finished download), it has the playlist loaded first and plays once onPlaylistLoaded brings it.
     */
    void play(Intent intent) {
        // -1 means the intent carried no index.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // This is the deferred path: the index, flag and id are stored and the sender's
        // PendingIntent is fired to load the list, and onPlaylistLoaded completes the play. A
        // missing load intent leaves auto-play pending.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            startIndex = index;
            autoPlay = true;
            autoPlayPlaylistId = playlistId;
            String title = intent.getStringExtra(PREFIX + "extra.TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent only reports an error; autoPlay stays set.
                sendError(getString(R.string.error_playing_track, title != null ? title : ""));
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // The current track is kept when no index is given or the index holds the same URI: a
        // paused track resumes, and a playing or preparing one is left alone.
        if (playerState != PlayerState.Stopped && (index == -1 || AudioItem.areSameTrack(currentItem, playlist.getItem(index)))) {
            if (playerState == PlayerState.Paused) {
                resumePlayback();
            }
            return;
        }
        // An index that isValidIndex rejects falls back to track 0.
        playTrack(playlist.isValidIndex(index) ? index : 0);
    }

    /** URL: plays the address in the intent's data, titled by the TITLE extra. */
    void playUrl(Intent intent) {
        // Plays outside the playlist: currentItem is cleared, so onCompletion stops instead of
        // advancing, and the track is treated as not live.
        String url = intent.getDataString();
        if (url != null) {
            String title = intent.getStringExtra(PREFIX + "extra.TITLE");
            currentItem = null;
            live = false;
            // Without a TITLE extra, the URL itself is shown.
            prepare(url, null, title != null ? title : url);
        }
    }

    /**
     * Goes through play, which resumes when no index or the same track is given.
     */
    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pausePlayback(true);
        }
    }

    void skipTrack() {
        // advance decides whether there is a next track; false leaves playback as it is.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void rewindTrack() {
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void playTrack(int index) {
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The item at index must have a non-null source.
        live = currentItem.source.isLive();
        // TRACK_CHANGED is sent before loading, so screens update even if preparing then fails.
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
        // Only assets get the playlist's folder; every other source loads by URI.
        prepare(currentItem.uri, currentItem.isAsset() ? playlist.folder : null, currentItem.title);
    }

    // Loads a track: an asset (assetFolder not null) through its AssetFileDescriptor, anything else by URL
    private void prepare(String uri, String assetFolder, String title) {
        // The previous player is released first, so at most one Player exists.
        releasePlayer();
        currentPath = uri;
        currentTitle = title != null ? title : "";
        player = new Player();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the data source is set, so a setup failure still passes
        // through Preparing on its way to Stopped.
        setPlayerState(PlayerState.Preparing);
        setNowPlayingText(currentTitle);
        try {
            if (assetFolder != null) {
                // An empty folder means the assets root: folder music with uri a.mp3 opens
                // music/a.mp3, while an empty folder opens a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(assetFolder.length() > 0 ? assetFolder + "/" + uri : uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(uri);
            }
            onSourceSet(uri);
            // prepareAsync returns at once; onPrepared or onError carries on from there.
            player.prepareAsync();
        } catch (Exception e) {
            // A setup failure goes through onError, so it stops playback and broadcasts the same
            // error as a playback failure.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        onTrackLoaded(currentPath, mediaPlayer.getDuration());
        setPlayerState(PlayerState.Playing);
        // Must come before startPlayer, which builds the notification from notificationText.
        setNotificationText(getCurrentTitle());
        startPlayer();
    }

    /** Starts the prepared player and shows the playback notification. */
    void startPlayer() {
        // Focus is requested on every start, and a denied request still plays, leaving audioFocus
        // as NO_FOCUS.
        requestFocus();
        player.seekable = !live;
        player.start();
        // Entering the foreground with an ongoing notification keeps playback alive while no
        // screen is bound.
        startForeground(NotificationIds.PLAYBACK, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build());
        onPlaybackStart();
    }

    private void resumePlayback() {
        // Serves both PLAY on a paused track and a focus gain after a transient loss; startPlayer
        // requests focus again.
        setPlayerState(PlayerState.Playing);
        startPlayer();
    }

    /** Pauses a playing track; releaseFocus gives up audio focus (not on a transient focus loss). */
    void pausePlayback(boolean releaseFocus) {
        // Only a playing track pauses; calls while Preparing, Paused or Stopped do nothing.
        if (playerState == PlayerState.Playing) {
            player.pause();
            // Passing true also removes the notification.
            stopForeground(true);
            if (releaseFocus) {
                abandonFocus();
            }
            setPlayerState(PlayerState.Paused);
            onPlaybackPause();
        }
    }

    void stopPlayback() {
        // Always releases the player and calls stopSelf, even when already stopped; only a real
        // change is broadcast and reported to onPlaybackStop.
        releasePlayer();
        stopForeground(true);
        abandonFocus();
        if (playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
            setNowPlayingText("");
            onPlaybackStop();
        }
        // Ends the started state; a bound service stays alive until it is unbound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackComplete();
        // A null currentItem means a playUrl track, which never advances.
        if (playlist != null && currentItem != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The message takes the title before stopping.
        String message = getString(R.string.error_playing_track, getCurrentTitle());
        // When a track was active, receivers see STATE_CHANGED Stopped before ERROR.
        stopPlayback();
        sendError(message);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    void requestFocus() {
        // Skips the request when focus is already held. Android O and later use the
        // AudioFocusRequest, while older versions use the listener form for the music stream.
        if (audioFocus != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(buildFocusRequest())
                : audioFocusHelper.requestFocusLegacy(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocus = FocusState.FOCUSED;
        }
    }

    AudioFocusRequest buildFocusRequest() {
        // Called only on Android O and later; the request sends focus changes to audioFocusHelper.
        if (gainRequest == null) {
            gainRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getPlaybackAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return gainRequest;
    }

    void abandonFocus() {
        // Only held focus is abandoned, and the state changes only if the release is granted.
        if (audioFocus == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(buildFocusRequest())
                : audioFocusHelper.abandonFocusLegacy())) {
            audioFocus = FocusState.NO_FOCUS;
        }
    }

    AudioAttributes getPlaybackAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
        // PLAYER_TYPE is the foreground type while Playing and the background type in every other
        // state.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", state == PlayerState.Playing ? getForegroundType() : getBackgroundType()));
    }

    String getCurrentTitle() {
        return currentTitle;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    private void setNowPlayingText(String text) {
        // Stored for getTrackTitle and broadcast to bound screens.
        nowPlayingText = text;
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void sendError(String message) {
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        // Receivers must include CATEGORY_DEFAULT in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * These are empty hooks for subclasses, called when the source is set, when the track is
     * prepared, and on start, pause, a real stop, and completion before advancing.
     */
    protected void onSourceSet(String path) {}

    protected void onTrackLoaded(String path, long length) {}

    protected void onPlaybackStart() {}

    protected void onPlaybackPause() {}

    protected void onPlaybackStop() {}

    protected void onPlaybackComplete() {}
}
