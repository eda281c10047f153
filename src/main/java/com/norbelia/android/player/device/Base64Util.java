/*
 * Thin wrapper over android.util.Base64 that gives one line with no trailing newline.
 */
package com.norbelia.android.player.device;

import android.util.Base64;

/**
 * Base64 encoding without line breaks, as mail commands and request fields need it.
 */
public final class Base64Util {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
