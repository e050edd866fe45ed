/*
 * Runs playlist load, expand and save requests one at a time as an IntentService, reporting each
 * outcome through local broadcasts. Progress is kept both in the status field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can read it from
 * other components. A successful load or expand stores the result in the static currentPlaylist,
 * which later expand and save requests read back through getCurrentPlaylist. A cancel intent is
 * caught in onStartCommand on the main thread, and the request running on the worker thread checks
 * the cancel flags afterwards.
 */
package com.mivorio.dev781143.app1024885;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev781143.app1024885.PlaylistStatus.*;

public class Audioplayer_1590728845_614d2c2bc5_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent and onStartCommand; the EXTRA_ keys below name the values
     * each action reads.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Actions of the outgoing local broadcasts; each carries EXTRA_FILENAME, EXTRA_PLAYLIST_ID or
     * EXTRA_STATUS as the sending method adds them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.STATUS";
    private static final String ACTION_ERROR = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.ERROR";
    private static final String PREFS_NAME = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager";
    /**
     * Only handed out by getKeyPrefix; the status entry itself is stored under the unprefixed
     * PREF_KEY_STATUS.
     */
    private static final String PREF_KEY_PREFIX = "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach into the
     * loader and expander used by the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set only by a cancel intent and never reset, so it affects every later request handled by
     * this instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1590728845_614d2c2bc5_PlaylistManager() {
        super("Audioplayer_1590728845_614d2c2bc5_PlaylistManager");
    }

    /**
     * Builds the intent a caller passes to startService to load a file; without the explicit zero,
     * onHandleIntent would apply its 24-hour default age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590728845_614d2c2bc5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0 disables the age check
        return intent;
    }

    /**
     * Returns null whenever the file is missing, unreadable, cancelled, failed or stale; the
     * caller tells these apart by the status set here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) { // if not cancelled nor in error
                    // reject the playlist if it is older than maxAgeMillis
                    long age = loadStart - loader.timestamp;
                    // With the 86,400,000 ms default, a file stamped 25 hours before the read
                    // starts has age 90,000,000, so it is marked STALE and no playlist is
                    // returned. A timestamp later than the start gives a negative age and is also
                    // rejected.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before the PLAYLIST_LOADED broadcast is sent by
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status written by saveStatus, so it reflects the last state of any instance of
     * this service. It returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                // The stored string is always an enum name() written by saveStatus, so valueOf
                // maps it back to the same constant.
                result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getKeyPrefix() {
        return PREF_KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no current playlist, is reported as ERROR_SAVING without
        // attempting a write.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every state change goes through here so the in-memory field and the persisted copy read by
     * getStatus stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name so receivers can tell which operation failed, for example
        // CANCELLED_LOADING versus ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {                       // can contain null if failed to load
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding counts as loading here and as saving in isSaving, because an expand may be
        // followed by a save.
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled on destroy, so an interrupted service does not abandon a
        // playlist file part-way through writing.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers requests one by one on its worker thread; a null intent carries
        // no action and is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Playlist pl = null;
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents built by createLoadIntent always carry 0 here, which skips the age check in
            // loadPlaylist.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            if (filename != null && !"".equals(filename)) {
                pl = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loadPlaylist returns, because the cancel intent
                // can arrive while the read is still running on this thread.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result with no cancellation means NOT_FOUND, STALE, ERROR_LOADING or a
                // failed read; the status name is sent so receivers can react to each case.
                if (pl == null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } else {    // successfully loaded a (valid) playlist
                    broadcastLoaded(filename, pl);
                }
            } else {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the playlist held in currentPlaylist, so a load or
            // setCurrentPlaylist must come first.
            setStatus(EXPANDING);
            Playlist p = getCurrentPlaylist();
            if (p == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = p.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A missing filename still honours the extra, and
            // savePlaylist then reports ERROR_SAVING for it.
            boolean saveAfterExpanding = ("".equals(filename) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, p.id);
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The expander takes the current playlist's id and title, copies its other
                    // metadata, and builds a new playlist from the four string arrays named by the
                    // resource ids in the intent.
                    expander = new Playlist.PlaylistExpander(p.id, p.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(typesResId);
                        expander.title = p.title;
                        expander.description = p.description;
                        expander.author = p.author;
                        expander.imageUrl = p.imageUrl;
                        pl = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }
            // Checked after building because cancel can call expander.cancel from the main thread
            // while addTracks or build is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (pl != null) {
                setStatus(EXPANDED);
                // AudioService is told before the broadcast, and broadcastExpanded replaces
                // currentPlaylist, so a save that follows writes the expanded playlist.
                AudioService.onPlaylistExpanded(pl);
                broadcastExpanded(pl);
                if (saveAfterExpanding) {
                    savePlaylist(pl, filename);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            // Saves whatever currentPlaylist holds at this moment, so the result depends on which
            // load or expand finished last.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // This is handled in onStartCommand
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The broadcast carries only the filename and id, so currentPlaylist is set first for
            // receivers that fetch the playlist through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast the expanded playlist and make it the current playlist.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect
        // immediately instead of waiting behind the request that is running. The intent is still
        // passed to super, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which cancels the loader or expander again if either is
            // still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
