/*
 * Plain holder filled by TrackInfoTask.readTags; its package-private fields are set directly.
 */
package com.mivorio.dev781143.app1024885;

/**
 * Tags of an asset or file; any of them may be null.
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
