/*
 * One static helper; the fixed English locale keeps lower-casing the same on every device,
 * whatever the user's language.
 */
package com.norbelia.android.player.device;

import java.util.Locale;

/**
 * Path helpers for the media index.
 */
public final class PathUtils {

	/**
	 * The form of a file or folder name that searches compare against: lower case, so that a
	 * keyword matches whatever case the name is written in.
	 */
	public static String normalize(String path) {
		return path == null ? null : path.toLowerCase(Locale.ENGLISH);
	}
}
