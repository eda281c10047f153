/*
 * Answers questions about the installed package and two feature switches. Version data comes from
 * PackageManager for the app's own package, and the version is empty when that lookup fails.
 * First-launch tracking compares the version with the one kept in the private preferences file and
 * caches the answer in a static field. The link switches read FileHelper's default properties and
 * treat only the exact text "true" as on.
 */
package com.norbelia.android.player.app;

import java.util.HashMap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.norbelia.android.player.R;
import com.norbelia.android.player.service.file.FileHelper;

/**
 * 应用的版本信息和首次启动, 市场链接, 额外热门链接等标志.
 * 两个链接标志取自设置文件 res/raw/system (market_link, extra_hot_link).
 */
public final class AppPrefs {
	private static final String PREFS_NAME = "AppPrefs";

	private static final String KEY_LAUNCHED_VERSION = "launched_version";

	/**
	 * Null until isFirstLaunch first runs; after that it is the answer for the rest of the
	 * process.
	 */
	private static Boolean firstLaunch;

	public static PackageInfo getPackageInfo() {
		try {
			return App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 版本名, 如 "1.0". */
	public static String getVersion() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : info.versionName;
	}

	/** 应用名和版本. */
	public static String getAppSummary() {
		return App.context.getString(R.string.tp_app_name) + " " + getVersion();
	}

	/** 多行的版本详情. */
	public static String getVersionInfo() {
		PackageInfo info = getPackageInfo();
		StringBuilder sb = new StringBuilder(getAppSummary());
		if (info != null) {
			sb.append("\nversionCode: ").append(info.versionCode);
			sb.append("\npackage: ").append(info.packageName);
		}
		sb.append("\nAndroid: ").append(Build.VERSION.RELEASE).append(" (sdk ").append(Build.VERSION.SDK_INT).append(")");
		return sb.toString();
	}

	/**
	 * 本版本第一次启动时为 true. 第一次询问时记下已启动的版本, 在同一进程里结果保持不变.
	 */
	public static synchronized boolean isFirstLaunch() {
		if (firstLaunch == null) {
			SharedPreferences prefs = App.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String version = getVersion();
			// A missing stored value never equals the version, so the first run of all gives true;
			// a stored "1.0" against version "1.1" also gives true.
			firstLaunch = !version.equals(prefs.getString(KEY_LAUNCHED_VERSION, null));
			// The current version is written every time, so the next process compares against it;
			// apply saves without blocking, and this process keeps using the cached answer.
			prefs.edit().putString(KEY_LAUNCHED_VERSION, version).apply();
		}
		return firstLaunch;
	}

	public static boolean isMarketLinkEnabled() {
		return isSettingOn("market_link");
	}

	public static boolean hasExtraHotLink() {
		return isSettingOn("extra_hot_link");
	}

	private static boolean isSettingOn(String key) {
		HashMap settings = FileHelper.loadDefaultProperties();
		// The lookup is on the exact string, so a missing key or text such as "TRUE" reads as off.
		return "true".equals(settings.get(key));
	}
}
