/*
 * Integer division drops partial seconds and minutes never wrap into hours: 125400 ms gives
 * "2:05", three hours "180:00".
 */
package com.mivorio.dev781143.app1024885;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss"; a negative time shows as "0:00". */
	public static String format(final int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
