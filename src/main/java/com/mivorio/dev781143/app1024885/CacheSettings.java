/*
 * Two process-wide flags, both true at start, read through static getters. The fields are
 * volatile, so a value written on one thread is seen by the others. The private constructor
 * prevents instances.
 */
package com.mivorio.dev781143.app1024885;

/**
 * Cache settings shared by the cache service and the screens.
 */
public final class CacheSettings {
	static volatile boolean cacheEnabled = true;
	static volatile boolean queueEnabled = true;

	private CacheSettings() {
	}

	/** Whether files may be downloaded into, kept in and deleted from the cache. */
	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/** Whether queued items are downloaded automatically. */
	public static boolean isQueueEnabled() {
		return queueEnabled;
	}
}
