/*
 * Decides from an address's extension alone whether the source is in NATIVE_FORMATS; the extension
 * must equal one of the entries exactly after lowercasing.
 */
package com.norbelia.android.player.util;

import com.norbelia.android.player.device.UriUtils;

/**
 * Checks on the addresses of sites the player does not know.
 */
public final class UrlChecker {
	/** Formats Android's own player streams over http. */
	private static final String[] NATIVE_FORMATS = { "mp4", "m4v", "3gp", "3gpp", "m3u8", "mp3", "m4a", "aac",
			"ogg", "webm", "wav", "amr" };

	/**
	 * True when the address names a format the native engine streams, judged by its extension, e.g.
	 * "http://h/v/a.mp4?t=1" but not "http://h/v/a.flv".
	 */
	public static boolean isNativePlayable(String urlKey) {
		// The extension is lowercased, so an upper-case "MP4" matches; the comparison uses whole
		// strings, so "mp4v" does not match "mp4".
		String ext = UriUtils.getExtension(urlKey).toLowerCase();
		for (String format : NATIVE_FORMATS) {
			if (format.equals(ext)) {
				return true;
			}
		}
		return false;
	}
}
