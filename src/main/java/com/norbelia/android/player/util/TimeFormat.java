/*
 * Turns millisecond positions into clock text; the leftover milliseconds are dropped, not rounded,
 * so 59999 gives "00:59" and 3599999 gives "59:59".
 */
package com.norbelia.android.player.util;

/**
 * Position texts of the playback screen.
 */
public final class TimeFormat {
	/**
	 * "H:MM:SS" from one hour on, "MM:SS" below, e.g. 3723000 gives "1:02:03" and 65000 "01:05". A
	 * negative time gives null.
	 */
	public static String format(long ms) {
		if (ms < 0) {
			return null;
		}
		long seconds = ms / 1000;
		if (seconds >= 3600) {
			return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		}
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
