/*
 * Holds the six counters and the song title that Downloader parses from a status page. The
 * counters are package-private so the parser can set them after construction.
 */
package com.mivorio.dev781143.app1024885;

/**
 * A live stream's figures from its server's status page. empty() is the one "no stream data" instance and is
 * compared by identity.
 */
class DownloadResult {
	/**
	 * Its counters stay 0 and its description is empty.
	 */
	private static final DownloadResult EMPTY = new DownloadResult("");

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private final String description;

	DownloadResult(String description) {
		this.description = description;
	}

	static DownloadResult empty() {
		return EMPTY;
	}

	/** The stream's current song title, "" if none. */
	String getDescription() {
		return description;
	}
}
