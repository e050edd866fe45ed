/*
 * Tracks the cache state, size, flags and file paths of downloaded audio, per track key, in an
 * access-ordered LinkedHashMap. Beyond maxSize it evicts the least recently used entry and deletes
 * that entry's cached file. Setters create entries lazily through item(), while readers return
 * defaults for unknown keys. Every access to items holds the map's own monitor, and status
 * listeners are called outside it. write and read serialize the whole map with Java object streams
 * to form the cache files.
 */
package com.mivorio.dev781143.app1024885;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. Holds at most size entries; the least
 * recently used entry is dropped beyond that and its cached file deleted.
 */
public class AudioCacheMap {
	/**
	 * A map of size zero: any entry added is evicted at once, since a size of 1 already exceeds 0.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Notified after a real state change, outside the lock; null means nobody listens.
	 */
	AudioCacheControl.StatusListener statusListener;
	MapDeleteListener deleteListener;
	final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, final MapDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// accessOrder true makes get and put move an entry to the end, so the eldest entry is the
		// least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				// Runs after every insertion. With maxSize 2, a third distinct key makes the size
				// 3 and drops the eldest entry.
				if (size() <= maxSize) {
					return false;
				}
				final CacheItem item = eldest.getValue();
				final File file = new File(item.filename);
				// Only a file that is both marked cached and present is deleted, and the listener
				// hears only of such deletions and whether each succeeded.
				if (item.cached && file.exists()) {
					final boolean success = file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), item.filename, success);
					}
				}
				// The entry is dropped even when its file could not be deleted.
				return true;
			}
		};
	}

	/** The entry for key, created if missing. */
	private synchronized CacheItem item(final String key) {
		// This get also counts as an access and moves the key to the most recent end.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			// The path is derived before put, while the key is still absent, so getCachedPath
			// builds a fresh name.
			item.filename = getCachedPath(key);
			items.put(key, item);
		}
		return item;
	}

	/** Puts the entries of other into this map, replacing entries with the same key. */
	public void mergeFrom(final AudioCacheMap other) {
		final Map<String, CacheItem> copy;
		// other is copied under its own lock and merged under this one, so both locks are never
		// held at once, even when two maps merge into each other.
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// If the merged size exceeds maxSize, putAll can evict entries and delete their cached
			// files.
			items.putAll(copy);
		}
	}

	public synchronized void setSize(final String key, final int size) {
		item(key).size = size;
	}

	public void setSizeStatus(final String key, final int size, final CacheItem.CacheState status) {
		setSize(key, size);
		setStatus(key, status);
	}

	public void setStatus(final String key, final CacheItem.CacheState status) {
		synchronized (this) {
			final CacheItem item = item(key);
			// An unchanged state returns early, so listeners hear only real changes.
			if (item.state == status) {
				return;
			}
			item.state = status;
		}
		// The listener is read once and called after the monitor is released, so the callback
		// never runs while holding this map's lock.
		final AudioCacheControl.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setFlag(final String key, final boolean flag) {
		item(key).cached = flag;
	}

	public synchronized boolean isCached(final String key) {
		final CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized boolean isTracked(final String key) {
		// A null key reports untracked instead of being looked up.
		return key != null && items.containsKey(key);
	}

	public synchronized String getCachedPath(final String key) {
		final CacheItem item = items.get(key);
		if (item != null) {
			return item.filename;
		}
		// An untracked key gets a name built from its hash in hex plus the file name guessed from
		// the URL, for example ff_ followed by the guessed name for a hash of 255. No entry is
		// created, and a null key throws.
		return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
	}

	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev781143.app1024885/files/audio_cache").getPath();
	}

	/**
	 * The temp path is only derived here; setTempPath is what records it.
	 */
	public String createTempPath(final String key) {
		return getCachedPath(key) + ".tmp";
	}

	public synchronized void setTempPath(final String key, final String path) {
		item(key).tempPath = path;
	}

	public synchronized String getTempPath(final String key) {
		final CacheItem item = items.get(key);
		// An unknown key gives an empty string, not null.
		return item != null ? item.tempPath : "";
	}

	public synchronized CacheItem.CacheState getItemStatus(final String key) {
		final CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		// An unknown key gets CacheItem.empty(); a known key returns the stored item object
		// itself.
		return item != null ? item : CacheItem.empty();
	}

	/** Writes the entries to out, as the cache file holds them. */
	synchronized void write(final OutputStream out) throws IOException {
		final ObjectOutputStream stream = new ObjectOutputStream(out);
		// A plain LinkedHashMap copy is written instead of items, whose anonymous subclass refers
		// to this map. The stream is flushed but not closed, so out is left for the caller to
		// close.
		stream.writeObject(new LinkedHashMap<>(items));
		stream.flush();
	}

	/** Adds the entries of a cache file read from in. */
	@SuppressWarnings("unchecked")
	void read(final InputStream in) throws IOException {
		try {
			// Deserializing happens before the lock is taken.
			final Map<String, CacheItem> read = (Map<String, CacheItem>) new ObjectInputStream(in).readObject();
			synchronized (this) {
				// Read entries are added after existing ones and may evict them once maxSize is
				// exceeded.
				items.putAll(read);
			}
		} catch (ClassNotFoundException | ClassCastException e) {
			// Class and cast failures are wrapped, so callers handle a single IOException.
			throw new IOException(e);
		}
	}

	public interface MapDeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}
}
