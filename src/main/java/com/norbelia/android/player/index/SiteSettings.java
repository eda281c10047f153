/*
 * Looks up each site's play mode in one private preferences file and builds a listing of the sites
 * whose mode is not automatic.
 */
package com.norbelia.android.player.index;

import android.content.Context;

import com.norbelia.android.player.app.App;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Play mode per site name (1 Android player, 2 native decoder player, 3 automatic), the
 * counterpart of LocalPlaySettings for online videos.
 */
public final class SiteSettings {
	private static final String prefsName = "<SiteUsingSettings>";

	public static int getModeByName(String siteName) {
		// A null or empty name gives 3 without reading the preferences.
		if (siteName == null || siteName.length() == 0) {
			return 3;
		}
		// Names are lowercased before the lookup, so "Site" and "site" share one entry.
		SiteSetting setting = new SiteSetting(siteName.toLowerCase());
		setting.loadFrom(prefsName);
		return setting.getMode();
	}

	/** Lists the sites whose mode is not automatic, in the style of LocalPlaySettings.describe(). */
	public static StringBuffer describeSettings() {
		StringBuffer sb = new StringBuffer("  >>site settings");
		int used = 0;
		// Copying into a TreeMap sorts the entries by site name, so the listing comes out in the
		// same order every time.
		Map all = new TreeMap(App.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll());
		for (Iterator it = all.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Comparing with Integer 3 lists every value that is not the int 3, including any
			// value of another type.
			if (!Integer.valueOf(3).equals(entry.getValue())) {
				sb.append("\n    >>").append(entry.getKey()).append("=").append(entry.getValue());
				used++;
			}
		}
		// The closing line names the default mode: "All=3" when no site was listed, otherwise
		// "Others=3".
		sb.append("\n    >>").append(used == 0 ? "All" : "Others").append("=").append(3);
		return sb;
	}
}
