/*
 * Runs as an IntentService that loads a saved playlist from a file, expands the current playlist
 * with tracks taken from string-array resources, and saves a playlist to a file, handling one
 * intent at a time on the service's worker thread. Every step records its progress through
 * setStatus, which keeps the status in a field and in private shared preferences, so other
 * components can query it with readStatus and the isLoading, isExpanding and isSaving helpers.
 * Results and failures go out as local broadcasts that carry the filename, playlist id or status
 * name. The playlist produced by a load or expand is kept in a static field that a later expand or
 * save reads, so a load or setLoadedPlaylist must store one first. Cancel requests are caught in
 * onStartCommand on the main thread and flagged on the shared volatile loader and expander
 * objects.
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

public class Audioplayer_1590725231_cc6eb53ed9_PlaylistManager extends IntentService
{
   private static final String PREFIX = "com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.";
   private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1024885.PlaylistManager.extra.";

   // Actions for intents passed TO this service.
   private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

   // Broadcasts sent by this service.
   private static final String ACTION_BROADCAST_ERROR            = PREFIX + "broadcast.ERROR";
   private static final String ACTION_BROADCAST_PLAYLIST_SAVED   = PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String ACTION_BROADCAST_PLAYLIST_LOADED  = PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED  = PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

   private static final String STATUS = "STATUS";

   // Extra resource ids for file, description, etc arrays.
   private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   // Other extras.
   private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS                    = EXTRA_PREFIX + "STATUS";

   /**
    * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age
    * extra.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

   /**
    * Volatile because the worker thread and the main thread (onStartCommand, onDestroy) both read
    * and write these.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;

   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Static, so the last loaded or expanded playlist outlives this service instance and is shared
    * with callers of getLoadedPlaylist and setLoadedPlaylist in the same process.
    */
   private static Playlist loadedPlaylist;

   private LocalBroadcastManager broadcaster;


   public Audioplayer_1590725231_cc6eb53ed9_PlaylistManager()
   {
      super("Audioplayer_1590725231_cc6eb53ed9_PlaylistManager");
   }

   /**
    * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, overriding the
    * one-day default.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
      return intent;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left alone so its file is not marked cancelled; a pending or running
      // load is. The expander is cancelled whatever the status.
      if (status != PlaylistStatus.SAVING)
      {
         if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
         {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         }
      }
      if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // Stored first, so isLoading reports true for the whole load, including the early
            // error path below.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation wins over the result: a playlist that was read before the cancel
               // arrived is still discarded and reported as CANCELLED_LOADING.
               if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled()) ||
                     ((playlistExpander != null) && (playlistExpander.isCancelled()))))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored statically before the broadcast is sent, so a receiver that calls
                     // getLoadedPlaylist finds the new playlist.
                     loadedPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // Reached when the read ended without cancellation but gave no playlist; the
                  // status name tells receivers whether it was, for example, STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcastIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so the whole expansion works on one snapshot even if setLoadedPlaylist
            // runs meanwhile.
            Playlist playlistToExpand = loadedPlaylist;
            if (playlistToExpand != null)
            {
               String playlistId = playlistToExpand.id;
               // Each id defaults to 0 when its extra is absent; 0 is not a valid resource id, so
               // getStringArray throws Resources.NotFoundException unless the caller supplies all
               // four.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns saving off; a null filename passes this test, and
               // savePlaylist then reports ERROR_SAVING after the expanded playlist has been
               // broadcast.
               boolean saveAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist newPlaylist = null;
               // Only a cancel that arrived before this point skips the work; one arriving during
               // addTracks or build is seen through the expander's cancelled state below.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistToExpand.id);
               }
               else if (playlistToExpand != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // Assigned to the shared volatile field before use, so onStartCommand can
                     // cancel it while tracks are being added.
                     playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                     if (playlistExpander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies the loaded playlist's description, image URL, author and
                        // category, so the expanded playlist keeps them.
                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.imageUrl = playlistToExpand.imageUrl;
                        playlistExpander.author = playlistToExpand.author;
                        playlistExpander.category = playlistToExpand.category;
                        newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               if ((playlistExpander != null) && (playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (newPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told before the broadcast is sent and before loadedPlaylist is
                  // replaced.
                  AudioService.onPlaylistExpanded(newPlaylist);
                  if (newPlaylist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedPlaylist = newPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
                  // Saving runs on this same worker thread after the expanded broadcast, so the
                  // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(newPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // No playlist has been loaded or set, so there is nothing to expand; the error
               // carries neither filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist the static field holds; a null playlist or a missing
            // filename ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand.
         }
      }
   }

   /**
    * Writes the playlist through a new PlaylistFile kept in the shared field, where a cancel
    * request can mark it. Success broadcasts PLAYLIST_SAVED; bad arguments or an IOException
    * broadcast an error that carries the filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist == null) || (filename == null) || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistFile(playlist);
         if (playlistFile == null)
         {
            return;
         }
         try
         {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         // Runs on the main thread before the intent is queued, so it can flag a load, expand or
         // save that is already running on the worker thread.
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (playlistFile != null)
            {
               playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }
            stopSelf();
         }
      }
      // The cancel intent still reaches onHandleIntent through super, where its branch does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;

      // Created before reading and stored in the shared field, so a cancel request can mark it
      // while read is running.
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile != null)
      {
         try
         {
            // Sampled before the read, so age is measured from the moment the read started.
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename);
            // A cancelled or failed read leaves playlist null and does not change the status here.
            if (!playlistFile.isCancelled())
            {
               if (!playlistFile.hasFailed())
               {
                  // Example: with now = 1,000,000 and a timestamp of 900,000, age is 100,000 ms,
                  // which is within the one-day default. A timestamp later than now gives a
                  // negative age and is treated as STALE.
                  long age = now - playlistFile.timestamp;
                  // A max age of zero or less accepts a playlist of any age.
                  if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
                  {
                     playlist = playlistFile.getPlaylist(this);
                     setStatus(PlaylistStatus.FRESH);
                     AudioService.onPlaylistLoaded(playlist);
                  }
                  else
                  {
                     setStatus(PlaylistStatus.STALE);
                  }
               }
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Each change is kept in the field, which broadcastError reads, and persisted; call this before
    * any broadcastError that should report the new status.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      storeStatus(STATUS, status);
   }

   /**
    * Returns UNKNOWN when no status was ever stored. A stored string that is not a PlaylistStatus
    * name makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(
         "com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains(STATUS))
         {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
         }
      }
      return result;
   }

   private void storeStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(
         "com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit() writes synchronously and returns only after the change has been persisted.
            editor.commit();
         }
      }
   }

   /**
    * True for EXPANDING as well as LOADING.
    */
   static boolean isLoading(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   /**
    * True for EXPANDING as well as SAVING, so during an expand both isLoading and isSaving report
    * true.
    */
   static boolean isSaving(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
   }

   /**
    * The status name is taken from the field at send time. The filename and playlist id are added
    * only when non-null, so receivers must treat both as optional.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(intent);
   }

   public static String getPrefix()
   {
      return PREFIX;
   }

   /**
    * Null until a load, an expand or setLoadedPlaylist stores a playlist.
    */
   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   /**
    * Replaces the playlist that a later expand or save will use.
    */
   static void setLoadedPlaylist(Playlist loadedPlaylist)
   {
      Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }
}
