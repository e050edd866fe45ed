/*
 * Declares the callback that is told when a cache entry's state changes, keyed by track URI.
 */
package com.mivorio.dev781143.app1024885;

/**
 * Control of the audio cache.
 */
public interface AudioCacheControl {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
