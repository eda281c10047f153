/*
 * Holds the app's settings as static fields that the load methods copy from the default
 * SharedPreferences. Each value is read with the field's current value as fallback, so a missing
 * key keeps the built-in default. App state such as the launch flag, layout and check times goes
 * to a separate private preferences file. hasChanged compares the stored scan settings with those
 * in effect, letting a caller tell when a rescan is due. Every method reaches the preferences
 * through App.context.
 */
package com.norbelia.android.player.index;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.norbelia.android.player.app.App;

/**
 * The settings in effect for the index, the library screen and playback, plus the app's own state
 * (first launch, display layout, last checks, media changed).
 * The settings screen writes the default SharedPreferences under the KEY_* names (booleans, and
 * ints stored as int or as decimal string); each load method takes one group of them into effect.
 * The state is kept in the SharedPreferences file "IndexStatus".
 */
public final class IndexStatus {
	public static final String KEY_SHOW_HIDDEN_FILES = "show_hidden_files";
	public static final String KEY_SCAN_EXCLUDED_DIRS = "scan_excluded_dirs";
	public static final String KEY_INCLUDE_AUDIO = "include_audio";
	public static final String KEY_HIDE_SMALL_FILES = "hide_small_files";
	public static final String KEY_SHOW_FOLDER_NAMES = "show_folder_names";
	public static final String KEY_SHOW_DURATION = "show_duration";
	public static final String KEY_USE_OTHER_SDCARD = "use_other_sdcard";
	public static final String KEY_SHOW_STATUS_BAR = "show_status_bar";
	public static final String KEY_THUMBNAILS_ENABLED = "thumbnails_enabled";
	public static final String KEY_DISPLAY_LAYOUT = "display_layout";
	public static final String KEY_AUTO_RELOAD = "auto_reload";
	public static final String KEY_WIFI_ONLY = "wifi_only";
	public static final String KEY_UPDATE_CHECK_DAYS = "update_check_days";
	public static final String KEY_GLOBAL_PLAY_MODE = "global_play_mode";
	public static final String KEY_ORIENTATION = "orientation_setting";
	public static final String KEY_LONG_CLICK_ACTION = "long_click_action";
	public static final String KEY_LOCAL_FILE_DEFAULT = "local_file_default";
	public static final String KEY_LOCAL_FILE_DEFAULT_OPTION = "local_file_default_option";

	private static final String STATE = "IndexStatus";

	// scan state
	public static boolean showHiddenFiles = false;
	public static boolean scanExcludedDirs = false;
	public static boolean includeAudio = false;

	// index related display settings
	public static boolean hideSmallFiles = true;
	public static boolean showFolderNames = false;
	public static boolean showDuration = true;
	public static boolean useOtherSdCard = false;

	public static boolean showStatusBar = true;
	public static boolean thumbnailsEnabled = true;
	/** 0 grid, 1 list. */
	public static int displayLayout = 0;

	public static boolean firstLaunch = false;
	public static boolean autoReload = true;
	public static boolean wifiOnly = false;
	public static int updateCheckDays = 7;

	/** 0 auto, 1 Android player, 2 native decoder player. */
	public static int globalPlayMode = 0;
	/**
	 * Follows the sensor until the orientation setting is loaded.
	 */
	public static int orientationSetting = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	/** 1 plays from the last position on a long click, otherwise from the head of the file. */
	public static int longClickAction = 0;
	public static int localFileDefault = 3;
	public static int localFileDefaultOption = 0;

	/**
	 * Pending update-check time, written to the state file only by saveUpdateState;
	 * getLastUpdateCheck reads the stored value instead, so the two can differ until then.
	 */
	private static long lastUpdateCheck = 0L;

	private static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(App.context);
	}

	/**
	 * A private file kept apart from the default preferences the settings screen writes, so app
	 * state and user settings never share keys.
	 */
	private static SharedPreferences state() {
		return App.context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
	}

	private static int getInt(SharedPreferences prefs, String key, int def) {
		// getAll is used so the stored type can be inspected: an Integer is returned as is, a
		// String such as " 5 " is trimmed and parsed to 5, and a missing key, an unparsable string
		// or any other type gives def.
		Object value = prefs.getAll().get(key);
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}

	/** All settings at start-up. */
	public static void loadPrefsFirst() {
		// Scan state is loaded first, so a later hasChanged compares against the settings this
		// launch started with.
		loadScanState();
		loadPrefs();
		loadDisplayPrefs();
		loadBrowserState();
		loadIndexDisplayPrefs();
		showStatusBar = settings().getBoolean(KEY_SHOW_STATUS_BAR, showStatusBar);
	}

	/** The general settings: reload, network, update period and playback. */
	public static void loadPrefs() {
		SharedPreferences s = settings();
		autoReload = s.getBoolean(KEY_AUTO_RELOAD, autoReload);
		wifiOnly = s.getBoolean(KEY_WIFI_ONLY, wifiOnly);
		updateCheckDays = getInt(s, KEY_UPDATE_CHECK_DAYS, updateCheckDays);
		globalPlayMode = getInt(s, KEY_GLOBAL_PLAY_MODE, globalPlayMode);
		orientationSetting = getInt(s, KEY_ORIENTATION, orientationSetting);
		longClickAction = getInt(s, KEY_LONG_CLICK_ACTION, longClickAction);
		localFileDefault = getInt(s, KEY_LOCAL_FILE_DEFAULT, localFileDefault);
		localFileDefaultOption = getInt(s, KEY_LOCAL_FILE_DEFAULT_OPTION, localFileDefaultOption);
	}

	public static void loadDisplayPrefs() {
		thumbnailsEnabled = settings().getBoolean(KEY_THUMBNAILS_ENABLED, thumbnailsEnabled);
	}

	/** The layout and status bar chosen on the settings screen, compared by the caller with the saved ones. */
	public static void reloadPrefs() {
		SharedPreferences s = settings();
		// The layout is only read here, not saved; saveChangedPrefs is what writes it into the
		// state file.
		displayLayout = getInt(s, KEY_DISPLAY_LAYOUT, displayLayout);
		showStatusBar = s.getBoolean(KEY_SHOW_STATUS_BAR, showStatusBar);
	}

	/** Saves the layout in effect and takes the index related settings into effect. */
	public static void saveChangedPrefs() {
		// Persists the layout in effect to the state file, then reloads the index display settings
		// from the default preferences.
		setDisplayLayout(displayLayout);
		loadIndexDisplayPrefs();
	}

	private static void loadIndexDisplayPrefs() {
		SharedPreferences s = settings();
		hideSmallFiles = s.getBoolean(KEY_HIDE_SMALL_FILES, hideSmallFiles);
		showFolderNames = s.getBoolean(KEY_SHOW_FOLDER_NAMES, showFolderNames);
		showDuration = s.getBoolean(KEY_SHOW_DURATION, showDuration);
		useOtherSdCard = s.getBoolean(KEY_USE_OTHER_SDCARD, useOtherSdCard);
	}

	/** The settings the scan depends on. */
	public static void loadScanState() {
		SharedPreferences s = settings();
		showHiddenFiles = s.getBoolean(KEY_SHOW_HIDDEN_FILES, showHiddenFiles);
		scanExcludedDirs = s.getBoolean(KEY_SCAN_EXCLUDED_DIRS, scanExcludedDirs);
		includeAudio = s.getBoolean(KEY_INCLUDE_AUDIO, includeAudio);
	}

	/**
	 * True when the scan settings differ from the scan state in effect, or, with withMedia, when
	 * the media were marked changed.
	 */
	public static boolean hasChanged(boolean withMedia) {
		SharedPreferences s = settings();
		// Each stored value is read with the value in effect as its default, so a missing key
		// never counts as a change. Since && binds tighter than ||, media_changed is read only
		// when withMedia is true.
		return s.getBoolean(KEY_SHOW_HIDDEN_FILES, showHiddenFiles) != showHiddenFiles
				|| s.getBoolean(KEY_SCAN_EXCLUDED_DIRS, scanExcludedDirs) != scanExcludedDirs
				|| s.getBoolean(KEY_INCLUDE_AUDIO, includeAudio) != includeAudio
				|| withMedia && state().getBoolean("media_changed", false);
	}

	public static boolean shouldReload(boolean withMedia) {
		return hasChanged(withMedia);
	}

	/** Marks the media changed (the index needs a reload) or, with false, up to date. */
	public static void setMediaChanged(boolean changed) {
		// commit writes synchronously, so the flag is stored before the method returns.
		state().edit().putBoolean("media_changed", changed).commit();
	}

	public static void reload(boolean changed) {
		setMediaChanged(changed);
	}

	public static void update(boolean changed) {
		setMediaChanged(changed);
	}

	/**
	 * True until a launch has been recorded; the launch is recorded at once, the flag stays for
	 * this process.
	 */
	public static void loadFirstLaunch() {
		SharedPreferences state = state();
		// A missing key reads as false, so a fresh install sees firstLaunch true once; the key is
		// written right away, so the next process sees false.
		firstLaunch = !state.getBoolean("launched", false);
		if (firstLaunch) {
			state.edit().putBoolean("launched", true).commit();
		}
	}

	/** Ends the first-launch state (the introduction was skipped). */
	public static void reset() {
		firstLaunch = false;
	}

	/** The saved layout; without one, grid on a tablet and list on a phone. */
	public static void loadDisplayLayout() {
		SharedPreferences state = state();
		// A saved layout wins; without one, the tablet_layout flag picks 0 (grid) when true and 1
		// (list) otherwise.
		displayLayout = state.getInt(KEY_DISPLAY_LAYOUT, state.getBoolean("tablet_layout", false) ? 0 : 1);
	}

	public static void setDisplayLayout(int layout) {
		displayLayout = layout;
		state().edit().putInt(KEY_DISPLAY_LAYOUT, layout).commit();
	}

	public static void setTabletLayout(boolean tablet) {
		SharedPreferences state = state();
		state.edit().putBoolean("tablet_layout", tablet).commit();
		// The tablet choice changes the layout in effect only while no layout has been saved, the
		// same fallback loadDisplayLayout uses; displayLayout itself is not stored here.
		if (!state.contains(KEY_DISPLAY_LAYOUT)) {
			displayLayout = tablet ? 0 : 1;
		}
	}

	public static void setShortcutCreated() {
		state().edit().putBoolean("shortcut_created", true).commit();
	}

	public static long getLastUpdateCheck() {
		return state().getLong("last_update_check", 0L);
	}

	/** Kept in memory until saveUpdateState. */
	public static void setLastUpdateCheck(long time) {
		lastUpdateCheck = time;
	}

	public static void saveUpdateState() {
		// Zero means no check was set in this process, so nothing is written and the stored time
		// is kept.
		if (lastUpdateCheck != 0L) {
			state().edit().putLong("last_update_check", lastUpdateCheck).commit();
		}
	}

	private static long lastBrowserCheck = 0L;

	public static void loadBrowserState() {
		lastBrowserCheck = state().getLong("last_browser_check", 0L);
	}

	public static long getLastBrowserCheck() {
		return lastBrowserCheck;
	}

	/** Set by the browser check (BrowserLauncher.checkBrowser). */
	public static void setLastBrowserCheck(long time) {
		lastBrowserCheck = time;
		// Unlike the update check, the browser check is written through at once and also kept in
		// memory for getLastBrowserCheck.
		state().edit().putLong("last_browser_check", time).commit();
	}

	/** The time the help-us prompt was last answered. */
	public static void setLastPromptTime(long time) {
		state().edit().putLong("last_help_us", time).commit();
	}

	public static long getLastHelpUs() {
		return state().getLong("last_help_us", 0L);
	}

	/** Adds a playback's duration to the total play time. */
	public static void reportPlayDuration(long millis) {
		SharedPreferences state = state();
		// Adds to the stored total, which starts at 0 when missing; with 1500 stored, a call with
		// 2000 leaves 3500.
		state.edit().putLong("play_duration", state.getLong("play_duration", 0L) + millis).commit();
	}
}
