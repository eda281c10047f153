/*
 * Per-site engine rule that is decided once in the constructor and handed to
 * ApiUrls.preferredEngine by apply.
 */
package com.norbelia.android.player.data;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.UriUtils;

/**
 * The player rule of this device for one online site, the counterpart of ExtensionPlayerRule for
 * files: a site whose streams this device's own player refuses (Device.canUseNativePlayer), or a
 * live site (UriUtils.isJniSource), prefers the jni engine (2).
 */
public class SiteProfile {
	private final Object config;

	public SiteProfile(String siteName) {
		// The config is the site name itself when either test holds, and null otherwise; apply and
		// getConfig look only at whether it is null.
		config = (!Device.canUseNativePlayer(siteName) || UriUtils.isJniSource(siteName)) ? siteName : null;
	}

	/** Non-null when the device has a rule for the site. */
	public Object getConfig() {
		return config;
	}

	/** Hands the rule's preferred engine to the player state. */
	public void apply() {
		// 2 for a site with a rule, 0 otherwise; chooseEngine treats 0 as no preference.
		ApiUrls.preferredEngine = config != null ? 2 : 0;
	}

	/** The preferred engine when there is one, else the engine given. */
	public int chooseEngine(int engine, int preferred) {
		// For example, chooseEngine(1, 2) gives 2 and chooseEngine(1, 0) gives 1.
		return preferred != 0 ? preferred : engine;
	}
}
