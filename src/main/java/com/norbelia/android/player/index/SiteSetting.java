/*
 * One name's play mode, read from and written to a private preferences file with the name as its
 * key.
 */
package com.norbelia.android.player.index;

import android.content.Context;

import com.norbelia.android.player.app.App;

/**
 * The play mode chosen for one name (a file extension or a site): 1 Android player, 2 native
 * decoder player, 3 automatic. Kept in the SharedPreferences file given to loadFrom/saveTo.
 */
public final class SiteSetting {
	private final String name;
	private int mode = 3;

	public SiteSetting(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void loadFrom(String prefsName) {
		// A name not yet stored reads as 3, the same as a new instance; loading replaces any mode
		// set before.
		mode = App.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(name, 3);
	}

	public void saveTo(String prefsName) {
		// commit writes synchronously, so the mode is stored before the method returns.
		App.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(name, mode).commit();
	}

	@Override
	public String toString() {
		return name + "=" + mode;
	}
}
