package com.mivorio.dev781143.app1024885;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Processes file downloads and manages the audio cache.
 */
public class AudioCacheService extends Service
        implements AudioCacheControl {
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.DOWNLOADING";
    /**
     * This has the same action string as BROADCAST_ITEM_ERROR, so a filter for either one receives
     * both.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.ERROR";
    /**
     * ACTION_DELETE deletes the cached copy of a file
     * <p/>
     * <p/>
     * Parameters:
     * <ul>
     * <li>FROM_URI - the URL of the file to delete
     * </ul>
     */
    public static final String ACTION_DELETE = "com.mivorio.dev781143.app1024885.AudioCache.action.DELETE";
    /**
     * ACTION_DOWNLOAD requests a download of the specified file
     * <p/>
     * <p/>
     * Parameters:
     * <ul>
     * <li>FROM_URI - the URL of the file to download
     * <li>OVERWRITE - whether to overwrite existing file, defaults to false
     * <li>AUTOPLAY - whether the pending intent should be sent after download
     * <li>AUTOPLAY_INTENT - pending intent to execute if autoplay is set
     * </ul>
     */
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev781143.app1024885.AudioCache.action.DOWNLOAD";
    /**
     * ACTION_LOAD_CACHE loads the cache for a specific file.
     * <p/>
     * <p/>
     * Parameters:
     * <ul>
     * <li>FILENAME - name of file to load, defaults to the current file
     * </ul>
     */
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev781143.app1024885.AudioCache.action.LOAD_CACHE";
    /**
     * ACTION_SET_ITEM is accepted but not handled.
     */
    public static final String ACTION_SET_ITEM = "com.mivorio.dev781143.app1024885.AudioCache.action.SET_ITEM";
    /**
     * ACTION_SAVE_CACHE writes cache changes to disk
     * <p/>
     * <p/>
     * Parameters:
     * <ul>
     * <li>FILENAME - name of file to save, defaults to the current file
     * <li>ONLY_IF_CHANGED - save cache only if changed since last save
     * </ul>
     */
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev781143.app1024885.AudioCache.action.SAVE_CACHE";
    /**
     * ACTION_START starts the audio cache service without further action.
     */
    public static final String ACTION_START = "com.mivorio.dev781143.app1024885.AudioCache.action.START";
    /**
     * BROADCAST_ALREADY_IN_CACHE indicates that a file we tried to download was already in the cache
     * <p/>
     * <p/>
     * Parameters:
     * <ul>
     * <li>FROM_URI - URI of the file
     * <li>TO_PATH - local path of the file
     * </ul>
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * BROADCAST_DELETED indicates that a cached file has been deleted
     * <p/>
     * <p/>
     * Parameters:
     * <ul>
     * <li>FROM_URI - URL taken from track object
     * <li>TO_PATH - local path of the file that has been removed from the cache
     * </ul>
     */
    public static final String BROADCAST_DELETED = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.DELETED";
    /**
     * BROADCAST_LOADED indicates that a cache has successfully loaded
     * <p/>
     * <p/>
     * Parameters:
     * <ul>
     * <li>FILENAME - filename from the audio cache
     * </ul>
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.LOADED";
    /**
     * BROADCAST_STATUS_CHANGE indicates that a file has changed status
     * <p/>
     * <p/>
     * Parameters:
     * <ul>
     * <li>STATUS - new status name, see CacheItem statuses
     * <li>FILE - key of the item
     * </ul>
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.SAVED";
    /**
     * This has the same action string as BROADCAST_ITEM_CANCELLED, so a filter for either one
     * receives both.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.CANCELLED";
    /**
     * Indicates that an action was cancelled.
     * <p/>
     * Parameters:
     * <ul>
     * <li>FILENAME
     * </ul>
     */
    public static final String BROADCAST_ITEM_CANCELLED = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.CANCELLED";
    /**
     * Error handler for all operations
     * <p/>
     * Parameters:
     * <ul>
     * <li>FILE
     * <li>ERROR_MESSAGE
     * </ul>
     */
    public static final String BROADCAST_ITEM_ERROR = "com.mivorio.dev781143.app1024885.AudioCache.broadcast.ERROR";
    /**
     * This is the size given to every AudioCacheMap the service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * This registry is static, so it is shared by every instance of the service. It is created on
     * the first registration. ConcurrentHashMap rejects null keys and values, which is why null
     * names and maps are screened out.
     */
    private static Map<String, AudioCacheMap> caches;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder; // cache the builder
    private String loadingFilename;
    /**
     * An empty string means no load is waiting for a save to finish.
     */
    private String pendingLoadName = "";
    /**
     * This holds the name of the save in flight. It is null until onCreate sets it to "" and is
     * cleared when the saver replies.
     */
    private String pendingSaveName;
    /**
     * Null means no downloads are pending. The set is created on demand and set back to null when
     * it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the foreground notifications requested. It goes down on downloader and updater
     * results and never drops below zero.
     */
    private int activeDownloads;
    /**
     * Both times are in system milliseconds and start at 0, so a fresh service is clean until its
     * first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private String currentFilename = "";
    private StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Reports deletions made by the map itself through the same broadcasts as deleteFile.
     */
    private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * This map has no status listener until onCreate attaches mapStatusListener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    private StatusListener mapStatusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Every status change marks the cache dirty, because isDirty compares this time with
            // lastSaveTime.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            // Every broadcast here carries CATEGORY_DEFAULT, so a receiver's filter must list that
            // category or the intent will not match.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev781143.app1024885.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev781143.app1024885.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // propagate notification, if any
            if (statusListener != null) {
                // A null statusListener just skips forwarding. The local broadcast above is always
                // sent.
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Register a cache with the service statically, or remove the
     * registration if map is null.
     *
     * @param filename name of the file to cache
     * @param map      map to store
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            // A null map removes the registration, since the map cannot store null values.
            if (map != null) {
                caches.put(filename, map);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Obtain a cache by filename.
     *
     * @param filename name of file whose cache you want
     * @return cache
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null before anything has been registered.
        if ((filename == null) || (filename.length() <= 0) || (caches == null)) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Writes notfound_<filename> = true to the "AudioCacheService" preferences, which is the key
     * preloadFile checks. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        // apply() writes to disk asynchronously and reports no result.
        editor.apply();
    }

    /**
     * Ensure foreground service is visible and increment download counter.
     *
     * @param notification notification object to start as a foreground service
     */
    private void showForegroundNotification(Notification notification) {
        // Every call adds one to the counter, but the notification id is fixed, so only one
        // foreground notification is ever shown.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCache(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (map == null) {
            return;
        }
        // A save for this name is already in flight, so this request is dropped rather than
        // queued. lastSaveTime only moves when the SAVED reply arrives, so the cache stays dirty
        // and a later saveIfChanged will try again.
        if (filename.equals(pendingSaveName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map is registered under that name first,
        // where getCache can find it.
        registerCache(filename, map);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.TIMESTAMP", System.currentTimeMillis());
        pendingSaveName = filename;
        // On API 26 and later, AudioCacheSaver must call startForeground soon after it starts.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is registered under filename, a new empty map is created, registered and loaded
     * from disk, and the old current cache is dropped. If a map is registered, it is reused, and
     * with merge set the old current entries are merged into it.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = mapStatusListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            // The listeners are pointed back at this service, because a map taken from the static
            // registry may still carry listeners from elsewhere.
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            if (merge && (currentCache != null) && (map != currentCache)) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        currentFilename = filename;
    }

    /**
     * Save the current cache if it has changed since the last save.
     */
    private void saveIfChanged() {
        // Changes are written only through saveCache, which skips a name whose save is still in
        // flight.
        if (isDirty()) {
            saveCache(currentFilename, currentCache);
        }
    }

    /**
     * Broadcast that a file requested for download is already in the cache.
     *
     * @param key  URI of file already in cache
     * @param path local path of file already in cache
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cache is considered dirty if lastChangeTime is greater
     * than lastSaveTime.  Both must be in system millis.
     *
     * @return boolean true if has been changed since last save
     */
    private boolean isDirty() {
        // Equal times count as clean.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Obtain or build a new notification builder object.
     *
     * @return Builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is built once and reused. Progress updates change it in place, so their
            // text and progress carry into later notifications until they are overwritten. The
            // channel id must match the channel created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Convenience method to save cache of specified filename.
     *
     * @param filename name of file to save
     */
    private void saveFileCache(String filename) {
        saveCache(filename, currentCache);
    }

    /**
     * Add the specified key to the list of files we are currently
     * downloading.
     *
     * @param key key to be added
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Load the specified cache file into current cache, if not already loading.
     *
     * @param filename name of file to load
     */
    final void loadFile(String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        // A load already in flight for this name is not restarted.
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // If we were pending for this file
        // finally clear it
        if (filename.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * Set size for an item.
     *
     * @param key  item's key
     * @param size size, in bytes, to use for this item
     */
    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    /**
     * Set size and status for an item.
     *
     * @param key    item's key
     * @param size   size, in bytes, to use for this item
     * @param status new status of the item
     */
    public final void setItemSizeStatus(String key, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeStatus(key, size, status);
        }
    }

    /**
     * Set status for item specified by key.
     *
     * @param key    item's key
     * @param status new status of the item
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Broadcast a FILE downloaded notification, an item has successfully downloaded.
     *
     * @param key  URI of file
     * @param path local path of file
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set isCached flag for an item.
     *
     * @param key  item's key
     * @param flag boolean indicating whether item has been cached
     */
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    /**
     * Enqueue a download to the local cache.  Returns false if there is
     * no cache, the key is empty or caching is disabled.
     *
     * @param key          URI of file to download
     * @param overwrite    whether to overwrite previously downloaded file
     * @param autoplay     set to true to start playing immediately
     * @param autoplayIntent if autoplay this intent will start playing
     * @return true if download has been queued
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // A repeat request for a key that is already downloading returns true without sending a
        // new intent or touching activeDownloads.
        if (isPendingDownload(key)) {
            // already downloading
            return true;
        }
        // no cache object or no valid key was passed
        if ((currentCache == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }
        // do nothing if item is already in cache, unless overwrite set
        if ((!overwrite) && (currentCache.isCached(key))) {
            // The cached flag alone is not enough, because the file must also exist on disk. If it
            // is missing, the download goes ahead.
            String path = currentCache.getCachedPath(key);
            File file = new File(path);
            if ((file != null) && (file.exists())) {
                // set status ready in case it wasn't already set
                currentCache.setStatus(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        // only download when caching is enabled
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }
        // QUEUED is set before the downloader starts, because cancelDownload only acts on QUEUED
        // or DOWNLOADING items.
        currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
        // Try to make sure download file directory exists beforehand...
        File directory = new File(currentCache.getCacheDirectory());
        // The result of mkdirs is ignored. It returns false when the directory already exists.
        directory.mkdirs();
        // The temp path is recorded on the item before the downloader is started.
        String tempPath = currentCache.createTempPath(key);
        currentCache.setTempPath(key, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", key);
        // TO_PATH is the final cached path, not the temp path.
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH", currentCache.getCachedPath(key));
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY", autoplay);
        // The downloader's replies echo this name. FileDownloaderReceiver uses it to tell
        // current-cache results from ones that must go through AudioCacheUpdater.
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.TIMESTAMP", System.currentTimeMillis());
        // If autoplayIntent is passed it should be passed to FileDownloader
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader never overwrites
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.OVERWRITE", false);
        // Rejecting HTML means a web page returned in place of the file is not stored as audio.
        ArrayList<String> bannedTypes = new ArrayList<>();
        bannedTypes.add("text/html"); // don't accept HTML pages
        intent.putStringArrayListExtra("com.mivorio.dev781143.app1024885.extra.UNACCEPTABLE_MIME_TYPES", bannedTypes);
        // Empty content text clears any filename that earlier progress updates left in the shared
        // builder.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        // The key is marked pending only after the downloader has been started.
        addPendingDownload(key);
        return true;
    }

    /**
     * Accessor method for the name of the current cache directory.
     *
     * @return String containing name of directory
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Broadcast item deleted notification.
     *
     * @param key  track's original URL
     * @param path path of deleted file
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a generic error notification with an empty file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Load a cache file in the background to be merged into the current cache and then
     * deleted.  Nothing happens if it is the current file or if it was previously
     * marked as not found.
     *
     * @param filename name of file to preload
     */
    public final void preloadFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean shouldLoad = true;
        // Check whether this filename was already found
        // not to exist.
        if (filename.length() > 0) {
            // Uses the same preferences file and key format as markNotFound.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                shouldLoad = !(prefs.getBoolean(key, false)); // reverse the result
            }
        }
        // The current file is never preloaded, since the LOADED handler will not merge a file into
        // itself.
        if (shouldLoad && (!filename.equals(currentFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev781143.app1024885.extra.FILENAME", filename);
            // MERGE_AND_DELETE tells the loader receiver to merge this file into the current cache
            // and then delete the file.
            intent.putExtra("com.mivorio.dev781143.app1024885.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Broadcast error notification with a message.
     *
     * @param key    track's original URL
     * @param errmsg error message, should not be empty/null
     */
    final void broadcastErrorMessage(String key, String errmsg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.ERROR_MESSAGE", errmsg);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set current filename and load its cache into the current cache.
     * <p/>
     * If cache does not exist, one will be created.
     *
     * @param filename name of file to set to current if not empty
     */
    public final void selectFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            // Without a current file, merge the current cache into the new one
            if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                // When there is no current filename, the in-memory entries are carried into the
                // selected file's cache instead of being saved.
                switchCurrentFile(filename, true);
                return;
            }
            // Save old cache before replacing it
            registerCache(currentFilename, currentCache);
            saveFileCache(currentFilename);
        }
        // When currentCache is non-null, this is reached only when the new name differs from a
        // non-empty currentFilename.
        switchCurrentFile(filename, false);
    }

    /**
     * Determine if download is currently in progress for specified key,
     * return true if so.
     *
     * @param key item's key
     * @return boolean indicating whether a download is in progress
     */
    final boolean isPendingDownload(String key) {
        return ((pendingDownloads != null)
                && (key != null)
                && (pendingDownloads.contains(key)));
    }

    /**
     * Enqueue a download to the local cache with default parameters:
     * not overwriting existing files and autoplay set to false.
     *
     * @param key URI of file to download
     * @return true if download has been queued
     */
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Cancel a download, will have no effect on an item that is not
     * currently downloading or enqueued.
     *
     * @param key item's key
     */
    public final void cancelDownload(String key) {
        if ((currentCache == null) || (key == null) || (key.length() <= 0)) {
            return;
        }
        CacheItem.CacheState status = currentCache.getItemStatus(key);
        // Only cancellable things we own are queued or downloading...
        if ((status == CacheItem.CacheState.QUEUED)
                || (status == CacheItem.CacheState.DOWNLOADING)) {
            // Only the cancel request is sent here. The status changes when the downloader's
            // CANCELLED broadcast comes back.
            Intent intent = new Intent("com.mivorio.dev781143.app1024885.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev781143.app1024885.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev781143.app1024885.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Delete a cached file.  On success the cached flag is cleared and the
     * DELETED broadcast is sent.
     *
     * @param key item's key
     * @return true if caching is enabled and the item is cached
     */
    public final boolean deleteFile(String key) {
        if ((currentCache == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }
        if (!currentCache.isCached(key)) {
            return false;
        }
        String path = currentCache.getCachedPath(key);
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if ((file != null) && (file.exists())) {
                // Deletion runs asynchronously, and the flag and status change only in the
                // callback. A true return means the delete was started, not that it finished.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            currentCache.setFlag(key, false);
                            // After a successful delete the item is kept but marked not cached and
                            // READY, so it can be downloaded again.
                            currentCache.setStatus(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // File is missing so make sure the status confirms this
                currentCache.setFlag(key, false);
                currentCache.setStatus(key, CacheItem.CacheState.READY);
            }
        }
        // This also returns true when the cached path is empty and nothing was done.
        return true;
    }

    /**
     * Get the specified item, or an empty item if there is no current cache.
     *
     * @param key item's key
     * @return CacheItem specified
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Check to see whether this file is tracked by the currently loaded cache.
     *
     * @param key URI of file to check
     * @return true if key is in cache
     */
    public final boolean isTracked(String key) {
        if (currentCache != null) {
            return currentCache.isTracked(key);
        }
        return false;
    }

    /**
     * Return the cached status of a file.
     *
     * @param key URI of file to check
     * @return true if file has been cached
     */
    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * Obtain cached path for specified key, or an empty string if there
     * is no current cache.
     *
     * @param key item's key
     * @return String containing path of file
     */
    public final String getCachedPath(String key) {
        if (currentCache != null) {
            return currentCache.getCachedPath(key);
        }
        return "";
    }

    /**
     * Obtain temp path for specified item, or an empty string if there
     * is no current cache.
     *
     * @param key item's key
     * @return String containing path of temporary file
     */
    public final String getTempPath(String key) {
        if (currentCache != null) {
            return currentCache.getTempPath(key);
        }
        return "";
    }

    /**
     * Broadcast a BROADCAST_LOADED notification.
     *
     * @param filename name of the loaded cache file
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast item cancelled notification.
     *
     * @param filename name of the cache file
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ITEM_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1024885.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Special channel needed for notifications for Oreo and later...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound. The id "audio_cache" must match the one given to
            // the notification builder.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Build default cache if none exists...
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusListener = mapStatusListener;
        // Register for messages from downloader... no error handling for if already registered
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Also get response from AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1024885.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1024885.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1024885.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh registration starts with no save in flight.
                pendingSaveName = "";
            }
        }
        // Also get response from AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1024885.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev781143.app1024885.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev781143.app1024885.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1024885.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // A fresh registration starts with no load in flight.
                loadingFilename = "";
            }
        }
        // Also get messages from AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1024885.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1024885.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1024885.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveIfChanged runs, so the SAVED reply to that final
        // save never reaches this instance. Clearing pendingSaveName below also means an earlier
        // save still in flight cannot block this last one.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache if it has changed
        saveIfChanged();
        if (currentCache != null) {
            // The listeners are detached so that a map still held in the static registry no longer
            // calls back into this service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev781143.app1024885.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY_INTENT"));
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            boolean onlyIfChanged = false;
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
            // Without a FILENAME extra, the current filename is used.
            if (((filename == null) || (filename.length() == 0))
                    && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev781143.app1024885.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the cache is always saved.
            if ((!onlyIfChanged) || (isDirty())) {
                // The current cache is saved under the given name, even if that name differs from
                // currentFilename.
                saveFileCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_DELETE)) {
            deleteFile(intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * FileDownloaderReceiver handles status messages returned by FileDownloader and
     * passes back status and errors/cancellation messages for items of the current
     * cache or tracked items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.AUDIO_CACHE_FILENAME");
            // A result belongs here if it was started for the current cache file. Otherwise it is
            // handled only when the key is tracked by the current cache.
            boolean samePlaylist = ((filename != null) && (filename.equals(currentFilename)));
            // Time to handle status messages
            if ("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // isTracked lets an item that belongs to another playlist but also appears in
                    // the current cache still get its status updated.
                    if (samePlaylist || (currentCache.isTracked(key))) {
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // Adding the key again is harmless because a set ignores duplicates. This
                        // also covers downloads this instance did not start itself.
                        addPendingDownload(key);
                        Intent status = new Intent();
                        status.setAction(BROADCAST_DOWNLOADING);
                        status.addCategory(Intent.CATEGORY_DEFAULT);
                        status.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", key);
                        status.putExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(status);
                    }
                }
            }
            if ("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Intercept DOWNLOADED message and send out our version if key tracked
                    // or if it belongs to the current cache...
                    if ((samePlaylist) || (currentCache.isTracked(key))) {
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH");
                        currentCache.setFlag(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent just means no autoplay, and the
                                    // result is still broadcast.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }
                        // Reset active download only if it is ours
                        boolean active = false;
                        // The active flag is decided before the key leaves pendingDownloads,
                        // because isPendingDownload would return false once the key is removed.
                        if (samePlaylist || isPendingDownload(key)) {
                            active = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent after the key leaves pendingDownloads, so a listener calling
                        // isPendingDownload sees the download as finished.
                        broadcastDownloaded(key, path);
                        if (active) {
                            activeDownloads -= 1;
                            // The counter is clamped at zero. When the last download ends, a dirty
                            // cache is saved and the foreground notification is removed. The
                            // CANCELLED and ERROR branches and the updater receiver follow the
                            // same rule.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // if dirty, save file
                                stopForeground(true);
                            }
                        }
                    }
                    // If file downloaded for a different playlist/cache, send it to the AudioCacheUpdater
                    // to add it to the specified cache file
                    if (!samePlaylist) {
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH");
                        // A download for another cache file is forwarded only when the cache
                        // filename, key and path are all non-empty.
                        if ((filename != null) && (!filename.isEmpty())
                                && (key != null) && (!key.isEmpty())
                                && (path != null) && (!path.isEmpty())) {
                            Intent updateRequest = new Intent(
                                    "com.mivorio.dev781143.app1024885.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied so that AUTOPLAY and
                                // AUTOPLAY_INTENT travel on to AudioCacheUpdater. The explicit
                                // extras set below replace any copied values with the same keys.
                                updateRequest.putExtras(intent.getExtras());
                            }
                            updateRequest.putExtra("com.mivorio.dev781143.app1024885.extra.AUDIO_CACHE_FILENAME", filename);
                            updateRequest.putExtra("com.mivorio.dev781143.app1024885.extra.KEY", key);
                            updateRequest.putExtra("com.mivorio.dev781143.app1024885.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateRequest);
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((samePlaylist) || (currentCache.isTracked(key))) {
                        // Both counts are in bytes and default to 0 when the extra is missing.
                        long progress = intent.getLongExtra("com.mivorio.dev781143.app1024885.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev781143.app1024885.extra.TOTAL_BYTES", 0);
                        // Shorten path to just the file name...
                        String text = "";
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH");
                        if (path != null) {
                            text = path;
                            // For example, "/files/cache/track.mp3" shows as "track.mp3". A
                            // backslash is only looked for when the path has no '/'.
                            int splitPoint = path.lastIndexOf('/');
                            if (splitPoint < 0) {
                                splitPoint = path.lastIndexOf('\\');
                            }
                            if (splitPoint >= 0) {
                                text = path.substring(splitPoint + 1);
                            }
                        }
                        // Update the progress bar
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as the foreground notification, so each update
                        // replaces it rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((samePlaylist) || (currentCache.isTracked(key))) {
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                        // Reset active download only if it is ours
                        if ((samePlaylist) || (isPendingDownload(key))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Stop foreground service if needed too
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // if dirty, save file
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((samePlaylist) || (currentCache.isTracked(key))) {
                        // The ERROR status is set before any broadcast, so listeners that query
                        // the item see it.
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent status = new Intent();
                            status.setAction(BROADCAST_ERROR);
                            status.addCategory(Intent.CATEGORY_DEFAULT);
                            status.putExtra("com.mivorio.dev781143.app1024885.extra.ERROR_MESSAGE", message).putExtra("com.mivorio.dev781143.app1024885.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(status);
                        } else {
                            broadcastError();
                        }
                        // Reset active download only if it is ours
                        if ((samePlaylist) || (isPendingDownload(key))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Stop foreground service if needed too
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); // if dirty, save file
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for notifications from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1024885.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
                // Listen only for messages from last update call
                if ((filename != null) && (filename.equals(pendingSaveName))) {
                    // The saver echoes the time the save started, so a status change stamped in
                    // between still counts as unsaved.
                    lastSaveTime = intent.getLongExtra("com.mivorio.dev781143.app1024885.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent status = new Intent();
                    status.setAction(BROADCAST_SAVED);
                    status.addCategory(Intent.CATEGORY_DEFAULT);
                    status.putExtra("com.mivorio.dev781143.app1024885.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(status);
                    // Clearing the name lets the next saveCache call for this name go ahead.
                    pendingSaveName = "";
                    // If a load is pending, load it now
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1024885.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
                // Listen only for messages from last update call
                if ((filename != null) && (filename.equals(pendingSaveName))) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    // If a load is pending, load it now
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1024885.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
                // Listen only for messages from last update call
                if ((filename != null) && (filename.equals(pendingSaveName))) {
                    broadcastError();
                    pendingSaveName = "";
                    // If a load is pending, load it now
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Listens for loaded, file not found, cancelled and error broadcasts from
     * AudioCacheLoader and acts accordingly.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1024885.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // Was file being merged into current cache?
                    if (intent.getBooleanExtra("com.mivorio.dev781143.app1024885.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // make sure merge does not affect the current file
                        if ((filename != null) && (filename.length() > 0)
                                && (!filename.equals(currentFilename))) {
                            // proceed with destructive merge
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = mapStatusListener;
                                    if ((cache != currentCache)
                                            && (currentCache != null)) {
                                        // This is a destructive merge. The current entries go into
                                        // the loaded map, which then becomes the current cache
                                        // under currentFilename. Its registration under the merged
                                        // filename is removed below.
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache; // use loaded map instead of old map
                                    registerCache(currentFilename, currentCache);
                                }
                                // Delete the old file and mark as not found
                                // so we do not keep trying to load it to merge data in...
                                File fileToMerge = getFileStreamPath(filename);
                                String pathToMerge = fileToMerge.getAbsolutePath();
                                if (fileToMerge.exists()) {
                                    // Set up an async task to wipe out the file
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // nothing
                                        }
                                    });
                                    task.execute(pathToMerge);
                                }
                                // Mark not found...
                                markNotFound(AudioCacheService.this, filename);
                                // And finally, remove the merged map from the
                                // static registry.
                                if ((filename != null) && (filename.length() > 0)) {
                                    if (caches != null) {
                                        // The map stays registered under currentFilename. Only its
                                        // entry under the merged name is removed.
                                        caches.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the cache dirty so the merged entries are written on the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Was this the file we requested be loaded into the current cache?
                        if ((filename != null) && (filename.equals(currentFilename))) {
                            // Takes whatever map is registered under filename and merges the
                            // in-memory entries into it.
                            switchCurrentFile(filename, true);
                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared so a later loadFile for the same name is not treated as
                            // already in progress.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1024885.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
                // Only the load currently in flight is acknowledged.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev781143.app1024885.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
                // A missing file to merge is not reported; it is only marked
                // as not found so it is not looked for again.
                if (intent.getBooleanExtra("com.mivorio.dev781143.app1024885.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file for a normal load is reported as an error, but only for the
                    // load in flight.
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1024885.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FILENAME");
                // Errors while loading a file to merge are not reported.
                if (!(intent.getBooleanExtra("com.mivorio.dev781143.app1024885.extra.MERGE_AND_DELETE", false))) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheUpdaterReceiver responds to messages from the AudioCacheUpdater
     * and broadcasts results as appropriate.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1024885.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    // Only downloads this instance started change the counter. Others still get
                    // the DOWNLOADED broadcast below.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // if dirty, save file
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev781143.app1024885.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // if dirty, save file
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1024885.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // if dirty, save file
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
