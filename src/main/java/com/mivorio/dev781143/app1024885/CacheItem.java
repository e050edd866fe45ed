/*
 * Serializable record of one cached track: its file path, temporary path, size and a CacheState.
 * empty() returns a fresh instance each time, with cached false, size 0, empty paths and state
 * NONE.
 */
package com.mivorio.dev781143.app1024885;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cached file of a track and its status.
 */
public class CacheItem implements Serializable {
	public enum CacheState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** Whether the file has been cached. */
	public boolean cached;
	/** Full path of the cached file. */
	public String filename = "";
	public CacheState state = CacheState.NONE;
	/** Size in bytes. */
	public int size;
	public String tempPath = "";

	static CacheItem empty() {
		return new CacheItem();
	}
}
