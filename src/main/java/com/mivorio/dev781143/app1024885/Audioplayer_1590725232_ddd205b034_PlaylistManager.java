/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome through local broadcasts. onHandleIntent branches on
 * the action. A load reads a saved file through Playlist.PlaylistFile and checks its age. An
 * expand rebuilds the current playlist with tracks from four string-array resources through
 * Playlist.PlaylistExpander and can save the result. A save writes the current playlist. The
 * static currentPlaylist carries the playlist between these steps and to other classes. Each
 * status change is kept in a field and also persisted to shared preferences, which the static
 * query helpers read.
 */
package com.mivorio.dev781143.app1024885;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590725232_ddd205b034_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager";
    public static final String ACTION_CANCEL = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key of the persisted status inside the preferences file named by ACTION_BASE.
     */
    private static final String STATUS_PREF = "STATUS";
    /**
     * Default maximum age for a load intent that carries no age extra: 24 × 60 × 60 × 1000 ms.
     */
    private static final long TWENTY_FOUR_HOURS_IN_MSECS = 86400000;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. It
     * is only ever assigned true, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker may be building with it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last setStatus call; sendError and the not-loaded broadcast report its name, and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader or writer of the current operation so that a cancel arriving on the main
     * thread can reach it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * load or expand, and is read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    public Audioplayer_1590725232_ddd205b034_PlaylistManager() {
        super("Audioplayer_1590725232_ddd205b034_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, which applies only to positive
     * values. An intent without this extra would get the 24-hour default instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590725232_ddd205b034_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and sets STALE, NOT_FOUND or
     * ERROR_LOADING to match. If the reader reports cancelled or failed without throwing, it also
     * returns null but leaves the status the caller set, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistFile();
        if (this.loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The clock is read before the file so that the time spent reading does not count
            // toward the age. Example: timestamp 1000, read started at 5000, maxAgeMillis 3000
            // gives age 4000, which is STALE.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.read(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long age = currentTimeMillis - this.loader.timestamp;
                // A positive maximum age rejects saved playlists that are too old or dated in the future
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last status written by any instance of this
     * service. With no stored value it returns UNKNOWN. A stored name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return playlistStatus;
        }
        return !sharedPreferences.contains(STATUS_PREF) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast
     * carrying the filename. Otherwise a successful write ends in SAVED and a saved broadcast, and
     * an IOException ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Writes the field for this instance's own use and the preferences for the static queries, so
     * the two stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(STATUS_PREF, playlistStatus);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is on disk before the
     * broadcast that follows it is sent.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit != null) {
            edit.putString(key, playlistStatus.name());
            edit.commit();
        }
    }

    /**
     * Receivers get the failing status by name. The filename and playlist id extras are added only
     * when non-null; an expand error, for example, carries only the id.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than any instance field,
     * so callers need only a context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses broadcaster, so it must exist before the first intent is handled;
        // onCreate runs before that.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving so a write in progress is not interrupted. A load
        // still running or pending is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so intents of different actions never overlap. A cancel
     * reaches the running work only through onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from newLoadIntent carry 0 and skip the age check. Intents without the
                // extra use the 24-hour limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_IN_MSECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load and wins over its result: even a loaded
                // playlist is discarded and CANCELLED_LOADING is reported.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set only here on the load path, so a failed or stale
                        // load keeps the previous playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the reader failed without throwing.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in place, from an earlier load or
                // setCurrentPlaylist; without one the expand fails at once.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current id and title, and the next lines
                        // copy the remaining metadata across. The four arrays are handed to
                        // addTracks together.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives while the build is running is detected here, and the built
                // playlist is dropped as CANCELLED_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                    // Saving runs after the expanded broadcast, so the status moves EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null value fails in
                // savePlaylist with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can stop a load or
        // expand that the worker is busy with. The intent is still passed to super afterwards.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
