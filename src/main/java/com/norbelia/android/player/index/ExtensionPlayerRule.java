/*
 * Decides once, at construction, whether the device's own player is registered for an extension.
 * prepare publishes that decision as ApiUrls.playerFlags, and adjustPlayMode turns any flags it is
 * given into a play mode.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.service.cache.CacheRefreshState;

/**
 * The player rule of this device for one file extension: on a device whose own player is
 * registered for the extension (Device.isKnownExtension), the Android player is used.
 */
public final class ExtensionPlayerRule {
	private final Object entry;

	public ExtensionPlayerRule(String extension) {
		// The dot is prepended for the lookup, but the stored entry is the bare extension, so
		// getEntry returns "mp4" for "mp4" when it is known.
		entry = Device.isKnownExtension("." + extension) ? extension : null;
	}

	/** Non-null when the device has a rule for the extension. */
	public Object getEntry() {
		return entry;
	}

	/** Hands the rule's flags to the player state. */
	public void prepare() {
		ApiUrls.playerFlags = entry != null ? CacheRefreshState.FLAG_ANDROID_PLAYER : 0;
	}

	/** 1 (Android player) when the flags say the device plays the extension, else the mode given. */
	public int adjustPlayMode(int mode, int flags) {
		// Only the FLAG_ANDROID_PLAYER bit is tested; other bits are ignored, and mode passes
		// through unchanged when that bit is clear.
		return (flags & CacheRefreshState.FLAG_ANDROID_PLAYER) != 0 ? 1 : mode;
	}
}
