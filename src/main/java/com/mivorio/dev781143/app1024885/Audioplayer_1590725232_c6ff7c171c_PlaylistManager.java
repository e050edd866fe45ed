/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. It also records progress as a PlaylistStatus that is saved to shared
 * preferences, so the static helpers can query it from any context. onStartCommand handles cancel
 * intents on the main thread by flagging the current loader and expander, while onHandleIntent
 * dispatches every queued intent by action. Load stores its result in the static currentPlaylist,
 * which expand reads and replaces and save writes out, so expand and save need an earlier load or
 * setCurrentPlaylist call.
 */
package com.mivorio.dev781143.app1024885;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev781143.app1024885.Playlist.PlaylistExpander;
import com.mivorio.dev781143.app1024885.Playlist.PlaylistFile;
import com.mivorio.dev781143.app1024885.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590725232_c6ff7c171c_PlaylistManager extends IntentService {

  // Intent actions & extras
  private static final String ACTION_PREFIX =
      "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_c6ff7c171c.PlaylistManager.";
  /**
   * Checked in onStartCommand rather than in the worker queue, so a cancel can reach work that is
   * already running.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Name of the shared preferences file holding the current status
  private static final String PREFS_NAME =
      "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_c6ff7c171c.PlaylistManager";

  /**
   * Return the action prefix for action names sent or received by this service
   *
   * @return String action prefix (including trailing ".")
   */
  public static String getActionPrefix() {
   return ACTION_PREFIX;
  }

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /**
   * Create an intent to load a playlist file
   *
   * @param context Context that can create intents
   * @param filename String name of the playlist file
   * @return Intent to load a playlist. Send this using startService(intent).
   */
  static Intent buildLoadIntent(Context context, String filename) {
    // The explicit component means startService delivers this intent to this service only.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1590725232_c6ff7c171c_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
    // extra gets the one-day default of 86,400,000 ms in onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // Extras for intents
  private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String KEY_STATUS = "STATUS";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  // These are the names of intents that this service can send
  private static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR"; // see EXTRA_STATUS and EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; // see EXTRA_FILENAME
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; // see EXTRA_FILENAME

  // Playlist most recently loaded or expanded
  private static Playlist currentPlaylist;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistFile loader;
  private volatile PlaylistExpander expander;
  /**
   * Set in onCreate, which must run before any broadcast method is used.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Set by a cancel intent and read by the load and expand branches of onHandleIntent.
   */
  private volatile boolean cancelled;

  /**
   * Returns null when the loader is cancelled or failed, the file is stale, missing or unreadable.
   * The cancelled and failed case leaves the status as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new PlaylistFile();
    if (loader != null) {
      try {
        // Taken before the read, so the age is measured from when loading started.
        long now = System.currentTimeMillis();
        loader.read(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) return null;
        
        boolean ok = true;
        // For example, a file stamped 1,000 ms before now with maxAge 86,400,000 gives age 1,000
        // and passes the check.
        long age = now - loader.timestamp;
        // If maxAge is zero or negative, any age is accepted; otherwise a timestamp in the future
        // (negative age) is rejected as stale.
        if (maxAge > 0) ok = (age >= 0 && age <= maxAge);
        if (!ok) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService is told about the playlist here, but currentPlaylist is only updated by the
        // caller just before it broadcasts.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus ps = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(KEY_STATUS)) {
        // Playlist.valueOf throws IllegalArgumentException if the stored name is not a
        // PlaylistStatus constant.
        String psName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        ps = PlaylistStatus.valueOf(psName);
      }
    }
    return ps;
  }
  
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }
    
  private void saveStatus(String key, PlaylistStatus ps) {
    SharedPreferences preferences =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences == null) return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor != null) {
      editor.putString(key, ps.name());
      // commit writes synchronously, so a readStatus call right after this returns sees the new
      // value.
      editor.commit();
    }
  }
  
  /**
   * Keeps the in-memory copy and the stored copy in step; broadcastError and the not-loaded
   * broadcast report the in-memory copy.
   */
  private void setStatus(PlaylistStatus ps) {
    status = ps;
    saveStatus(KEY_STATUS, ps);
  }


  private void savePlaylist(Playlist p, String filename) {
    // A missing playlist or an empty name fails at once, and the error broadcast carries whatever
    // filename was passed, possibly null.
    if (p == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    // Setting SAVING before the write makes onDestroy leave the loader alone, so the write can
    // finish.
    setStatus(PlaylistStatus.SAVING);
    
    // loader now wraps the playlist being written, so a cancel intent targets this save.
    loader = new PlaylistFile(p);
    if (loader == null) return;
    
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String pid) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This reports the status set just before the call, such as ERROR_SAVING or
    // CANCELLED_EXPANDING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (pid != null) intent.putExtra(EXTRA_PLAYLIST_ID, pid);
    broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // Static helpers for querying the stored status of the service
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus ps = readStatus(context);
    return (ps == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus ps = readStatus(context);
    // A playlist being expanded also counts as loading.
    return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus ps = readStatus(context);
    return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
  }

  public Audioplayer_1590725232_c6ff7c171c_PlaylistManager() {
    super("Audioplayer_1590725232_c6ff7c171c_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A running save is never cancelled here; only a load in progress is stopped.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status is.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Stored first so that isLoading returns true while the file is being read.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
      Playlist playlist = null;
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      playlist = loadPlaylist(filename, maxAge);
      
      // Cancellation is checked before the result, so a cancelled load reports CANCELLED_LOADING
      // even if a playlist was read.
      if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (playlist != null){
        // Broadcast intent saying last playlist loaded
        if (playlist == null) return;
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_LOADED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers of the broadcast can call getCurrentPlaylist.
        currentPlaylist = playlist;
        bcast.putExtra(EXTRA_FILENAME, filename);
        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(bcast);
      } else {
        // If didn't load for any other reason, broadcast this
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name()); // e.g. STALE, NOT_FOUND or ERROR_LOADING
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcast);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // Stored first so that isExpanding and isSavingOrExpanding return true during the work.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      Playlist toExpand = null;
      // Expands the shared current playlist, not one named in the intent.
      toExpand = currentPlaylist;
      if (toExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String pid = toExpand.id;
      // Each resource id defaults to 0, which names no resource, so getStringArray throws
      // Resources.NotFoundException for any missing extra.
      int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving needs the extra to be true and the name not to be empty; a null name passes this
      // test, and savePlaylist then reports ERROR_SAVING.
      boolean save = !"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, pid);
      } else if (toExpand != null) {
        Resources res = getResources();
        if (res != null) {
          // The expander takes the id and title, and the remaining metadata is copied onto it
          // field by field.
          expander = new PlaylistExpander(toExpand.id, toExpand.title);
          if (expander != null) {
            String[] fileNames = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] trackTypes = res.getStringArray(typesId);
            expander.folder = toExpand.folder;
            expander.title = toExpand.title;
            expander.description = toExpand.description;
            expander.category = toExpand.category;
            // The four arrays are passed to addTracks together, in the same order of tracks.
            playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
          }
        }
      }
      // As with loading, a cancel takes precedence over a built playlist.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, pid);
      } else if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        
        // Broadcast intent saying the playlist was expanded
        if (playlist == null) return;
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the one it came from before receivers are told.
        currentPlaylist = playlist;
        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(bcast);

        // The save runs after the expanded broadcast, so receivers learn of the expansion before
        // the file is written.
        if (save) savePlaylist(playlist, filename);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, pid);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or no
      // filename.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The worker thread sees this flag on its next check, and the loader is forced into the
        // cancelled state directly.
        cancelled = true;
        if (loader != null) loader.state = LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      } 
    }
    // super queues the intent to onHandleIntent as usual, where ACTION_CANCEL does nothing more.
    return super.onStartCommand(intent, flags, startId);
  }
}
