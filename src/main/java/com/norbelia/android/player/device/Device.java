/*
 * Gathers facts about the running device into static state and turns them into decisions: which
 * player suits a URL or streaming site key, which storage roots to use and how much space they
 * hold, whether the network is up, and what to put in a support message. Brand/model quirks come
 * from brandModel, which is checked by exact map lookups, prefixes and substrings. Device
 * identifiers are hashed into int ESNs and cached, and storage paths are resolved lazily and
 * cached too. The CPU flags read true until collectCompatibilityInfo parses analyzer output, so it
 * must run before they mean anything. chooseOptimumPlayer also writes ApiUrls fields that its
 * callers read afterwards.
 */
package com.norbelia.android.player.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.app.AppPrefs;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.index.EsnLoadException;
import com.norbelia.android.player.index.EsnLoader;
import com.norbelia.android.player.index.EsnSaveException;
import com.norbelia.android.player.index.ExtensionPlayerRule;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.index.LocalPlaySettings;
import com.norbelia.android.player.index.SiteSettings;
import com.norbelia.android.player.index.SnapshotInfo;
import com.norbelia.android.player.service.analyzer.Data;
import com.norbelia.android.player.service.analyzer.info.CpuInfoAnalyzer;
import com.norbelia.android.player.service.analyzer.info.FfmpegInfoAnalyzer;
import com.norbelia.android.player.service.analyzer.info.MemoryInfoAnalyzer;
import com.norbelia.android.player.service.analyzer.info.SystemInfoAnalyzer;
import com.norbelia.android.player.service.cache.CacheRefreshState;
import com.norbelia.media.NativeLibs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static members, so every cache below lives for the whole process and is shared by all
 * callers.
 */
public final class Device {

	/**
	 * Null Build fields become empty strings, so brandModel is never null and the string tests
	 * never throw.
	 */
	private static final String brand = Build.BRAND == null ? "" : Build.BRAND;
	private static final String model = Build.MODEL == null ? "" : Build.MODEL;

	/**
	 * Key for every quirk lookup. For example, BRAND "abc" and MODEL "X1" give "abc/X1", which
	 * must match a registered key exactly for the map lookups and start with the tested prefix for
	 * the startsWith checks.
	 */
	private static final String brandModel = brand + "/" + model;

	/**
	 * Filled on the first getDeviceInfo call and never cleared afterwards.
	 */
	private static String infoCache = null;

	private static File dataDirectory = null;
	private static File externalDirectory = null;
	/**
	 * Public one-shot guard for detectOtherSdCard: once true, the scan is skipped and the cached
	 * result, which may be null, is returned. Resetting it to false forces a new scan.
	 */
	public static boolean otherSdCardChecked = false;
	private static File otherSdCard = null;

	/**
	 * Appended to the primary storage name in this order. The first existing, non-empty directory
	 * wins, so the order sets priority.
	 */
	private static String[] sdSuffixes = new String[] { "2", "1", "0", "_2", "_1", "_0", "-2", "-1", "-0", "-ext",
			"-ext_sd" };
	/**
	 * Prefixed to the primary storage name inside the same parent directory.
	 */
	private static String[] extDirNames = new String[] { "ext", "external", "ext_", "external_" };
	/**
	 * Looked up as subdirectories inside the primary storage directory.
	 */
	private static String[] extSdDirNames = new String[] { "external_sd", "sd-ext", "extStorages/sdcard", "_ExternalSD",
			"ExternalSD" };
	/**
	 * Absolute fallbacks, tried even when no primary external storage is mounted.
	 */
	private static String[] knownSdPaths = new String[] { "/mnt/sdcard2", "/mnt/ext_sdcard", "/mnt/extSdCard",
			"/mnt/extsd", "/mnt/sdcard-ext", "/mnt/sdcard-ext_sd", "/sdcard-ext", "/mnt/emmc", "/mnt/external_sd",
			"/mnt/sdcard/_ExternalSD", "/mnt/external_sdcard", "/mnt/externalSdCard", "/mnt/sdcard/external_sd",
			"/mnt/sdcard/sd-ext", "/mnt/sdcard/extStorages/sdcard" };

	/**
	 * mode and limit are only stored and returned by their setters and getters in this class.
	 */
	private static int mode = 1;
	private static int limit = 500;

	/**
	 * Every CPU flag starts true, so capability checks pass until collectCompatibilityInfo
	 * replaces them with parsed values.
	 */
	private static boolean hasV7 = true;
	private static boolean hasV6 = true;
	private static boolean hasV5 = true;
	private static boolean hasNeon = true;
	private static boolean hasVfpv3 = true;
	private static boolean hasVfp = true;

	/**
	 * Maps an exact brandModel string to an extension map keyed by upper-case file extensions.
	 * isKnownExtension and isOmnipotent only test whether an entry exists.
	 */
	private static HashMap extensionMaps = new HashMap();
	private static HashMap displayNames;

	static {
		// Which keys go into this map depends on the SDK level, decided once when the class loads.
		HashMap m9 = new HashMap();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			m9.put("???", "M9");
		} else {
			m9.put("WMV", "M9");
			m9.put("WMA", "M9");
			m9.put("WKV", "M9");
			m9.put("ASF", "M9");
		}
		registerExtensions("Meizu/M9", m9);

		HashMap mx = new HashMap();
		mx.put("???", "Mx");
		registerExtensions("Meizu/MEIZU MX", mx);

		// One map instance is shared by all the keys registered below, so changing it affects
		// every one of them.
		HashMap samsung = new HashMap();
		samsung.put("???", "samsung");
		registerExtensions("samsung/GT-I9000", samsung);
		registerExtensions("samsung/SHW-M110S", samsung);
		registerExtensions("samsung/SHW-M110L", samsung);
		registerExtensions("samsung/SHW-M110K", samsung);

		registerExtensions("samsung/GT-I909", samsung);
		registerExtensions("samsung/GT-I9088", samsung);
		registerExtensions("samsung/GT-I9008", samsung);

		registerExtensions("samsung/SGH-I997", samsung);
		registerExtensions("samsung/SGH-I987", samsung);
		registerExtensions("samsung/SGH-I977", samsung);

		registerExtensions("samsung/GT-I9100G", samsung);
		registerExtensions("samsung/GT-I9100", samsung);
		registerExtensions("samsung/SHW-M250S", samsung);
		registerExtensions("samsung/SHW-M250L", samsung);
		registerExtensions("samsung/SHW-M250K", samsung);

		registerExtensions("samsung/GT-I9200", samsung);

		registerExtensions("samsung/SHW-M120S", samsung);
		registerExtensions("samsung/SHW-M120L", samsung);
		registerExtensions("samsung/SHW-M120K", samsung);
		registerExtensions("samsung/GT-I9220", samsung);
		registerExtensions("samsung/GT-I9228", samsung);

		registerExtensions("samsung/GT-I899", samsung);

		registerExtensions("samsung/SHV-E160S", samsung);
		registerExtensions("samsung/SHV-E160L", samsung);
		registerExtensions("samsung/SHV-E160K", samsung);

		registerExtensions("samsung/GT-N7000", samsung);

		HashMap hs = new HashMap();
		hs.put("???", "Hi3716C");
		registerExtensions("Hi3716C/Hi3716C", hs);

		HashMap md = new HashMap();
		md.put("???", "MediaPad");
		registerExtensions("Huawei/MediaPad", md);
		registerExtensions("Huawei/HUAWEI MediaPad", md);

		registerExtensions("Huawei/MediaPad 10 FHD", md);
		registerExtensions("k3v2oem1/MediaPad 10 FHD", md);

		HashMap as = new HashMap();
		as.put("???", "Ascend");
		registerExtensions("Huawei/U9200", as);
		registerExtensions("Huawei/U9500", as);

		// Display names use the same exact brandModel keys, and several keys map to the same name.
		displayNames = new HashMap();
		displayNames.put("Meizu/M9", "Meizu/M9");
		displayNames.put("Meizu/MEIZU MX", "Meizu/MX");
		displayNames.put("Huawei/MediaPad", "MediaPad S7");
		displayNames.put("Huawei/HUAWEI MediaPad", "MediaPad S7");
		displayNames.put("Huawei/MediaPad 10 FHD", "MediaPad S10");
		displayNames.put("k3v2oem1/MediaPad 10 FHD", "MediaPad S10");
		displayNames.put("Huawei/U9200", "Ascend P1");
		displayNames.put("Huawei/U9500", "Ascend D quad");
	}

	/**
	 * Log prefixes used by prefersJniPlayer to record its decision.
	 */
	private static String jniHint = "should play m3u8 by jni";
	private static String nativeHint = "should play m3u8 by native";

	public static boolean isMediaPadNotFhd() {
		// True for the brand and model words tested here, except for the variant whose suffix
		// isMediaPad10Fhd requires, so the two predicates never both hold.
		if (brandModel.contains("Huawei") && brandModel.contains("MediaPad")
				&& !brandModel.contains("10 FHD")) {
			return true;
		}
		return false;
	}

	public static boolean isMediaPad10Fhd() {
		// Accepts two different brand prefixes for the same model string, matching the two keys
		// registered for it in the static block.
		if (brandModel.contains("Huawei") && brandModel.contains("MediaPad 10 FHD")) {
			return true;
		}
		if (brandModel.contains("k3v2oem") && brandModel.contains("MediaPad 10 FHD")) {
			return true;
		}
		return false;
	}

	public static boolean isAscend() {
		return brandModel.startsWith("Huawei/U9500") || brandModel.startsWith("Huawei/U9200");
	}

	public static boolean hasDisplayName() {
		// Exact-key lookup: a model string with extra characters gets no display name even when
		// the prefix checks above match it.
		return displayNames.containsKey(brandModel);
	}

	public static String getDisplayName() {
		// Returns null when hasDisplayName would be false.
		return (String) displayNames.get(brandModel);
	}

	private static boolean isMeizu() {
		return brandModel.startsWith("Meizu");
	}

	public static boolean isMeizuFlyme() {
		// Also requires Build.DISPLAY to start with the tested prefix, and a null DISPLAY counts
		// as no match.
		return isMeizu() && Build.DISPLAY != null && Build.DISPLAY.startsWith("Flyme");
	}

	public static boolean isSamsungLegacy() {
		// Combines fixed prefixes with substring checks. indexOf(...) > 0 needs the model code
		// after position 0, which always holds because brandModel begins with the brand.
		return brandModel.startsWith("samsung/GT-I9000") || brandModel.startsWith("samsung/GT-I909")
				|| brandModel.startsWith("samsung/GT-I9088") || brandModel.startsWith("samsung/GT-I9008")
				|| brandModel.startsWith("samsung") && (brandModel.indexOf("I997") > 0 || brandModel.indexOf("I987") > 0 || brandModel.indexOf("I977") > 0)
				|| brandModel.startsWith("samsung/SHW-M110");
	}

	/**
		 * Gets the IMEI as ESN.
		 * 
		 * @param context
		 * @return integer value of the IMEI as ESN
		 */
	public static int getImeiEsn(Context context) {
		// The -1 sentinel means not computed. The result is the hash of the device id string, so
		// it stays the same as long as the id does. If no id is available, -1 is returned and the
		// lookup is retried on the next call.
		int imeiEsn = Device.imeiEsn;
		if (imeiEsn != -1)
			return imeiEsn;

		String imei = getImei(context);
		if (imei != null) {
			Device.imeiEsn = imeiEsn = imei.hashCode();
			Logger.verbose("<Device>", "getImeiEsn() " + Integer.toHexString(imeiEsn));
		} else {
			Logger.warn("<Device>", "getImeiEsn() failed");
		}
		return Device.imeiEsn;
	}

	/**
	 * Returns 0 for null, a non-directory or an unmounted path. For example, 1000 free blocks of
	 * 4096 bytes give 4096000 - 4 = 4095996 bytes.
	 */
	private static long getAvailableSpace(File sd) {
		long bytes = 0L;
		if (sd != null) {
			String str = sd.getAbsolutePath();
			if (str != null && sd.isDirectory()) {
				StatFs stat = new StatFs(sd.getAbsolutePath());
				long k = stat.getBlockSize();
				// getAvailableBlocks() is an int, but k is a long, so the product is computed in
				// long and does not overflow on large cards.
				bytes = stat.getAvailableBlocks() * k - 4;
				Logger.verbose("<Device>",
						"getAvailableSpace()...total: " + FileInfoUtil.formatSize(bytes) + "(" + bytes + " bytes ) on "
								+ sd.getAbsolutePath());
			}
		}
		return bytes;
	}

	public static String getDeviceInfo() {
		// Only records whether an id and a MAC address exist, as the words "imei" and "mac", and
		// never their values. It is built once, so later changes such as Wi-Fi becoming available
		// do not show up.
		if (infoCache == null) {
			infoCache = AppPrefs.getAppSummary() + " | " + NativeLibs.getVersion() + " | " + NativeLibs.getBuildInfo() + " | "
					+ brandModel + " | " + Build.VERSION.RELEASE + " | sdk" + Build.VERSION.SDK + " | "
					+ Build.VERSION.CODENAME + " | " + Build.DISPLAY + " | "
					+ (getImei(App.context) != null ? "imei | " : "") + (getWifiMac(App.context) != null ? "mac" : "");
		}
		return infoCache;
	}

	public static String buildSupportMessage(String userDescription) {
		String summary = "summary";
		String this_version = "this_version";
		String tp_menu_android = "android";
		String tp_menu_settings = "settings";
		// Without a context the literal English placeholders above are used as section headings.
		if (App.context != null) {
			summary = App.context.getString(R.string.tp_email_body_summary);
			this_version = App.context.getString(R.string.tp_dialog_this_version);
			tp_menu_android = App.context.getString(R.string.tp_menu_android);
			tp_menu_settings = App.context.getString(R.string.tp_menu_settings);
			App.context.getString(R.string.tp_menu_statistics);
			App.context.getString(R.string.tp_menu_last_failed_playback);
		}
		// This call rescans the CPU and also resets the hasV7/hasNeon/... flags as a side effect,
		// so building a support message changes the capability answers.
		StringBuffer sb = Device.collectCompatibilityInfo();
		String localSettings = LocalPlaySettings.describe() + "\n" + SiteSettings.describeSettings();
		// Layout is heading, colon, newline, then the section body. The sections are separated by
		// blank lines in a fixed order: user text, version, device info, settings.
		return summary + ":\n" + userDescription + "\n\n" + this_version + ":\n" + AppPrefs.getVersionInfo() + "\n\n"
				+ tp_menu_android + ":\n" + (sb != null ? sb.toString() : "") + "\n\n" + tp_menu_settings + ":\n"
				+ localSettings;
	}

	public static void setMode(int i) {
		Device.mode = i;
	}

	private static void registerExtensions(String deviceModel, HashMap extensionMap) {
		// A later call with the same key replaces the earlier map.
		extensionMaps.put(deviceModel, extensionMap);
	}

	/**
	 * Renders a Data tree depth-first, with each nesting level indented by two more spaces. Any
	 * ArrayList value must hold only Data elements, or the cast throws. For example, a node "cpu"
	 * whose list holds a leaf "arch" = "armv7" gives ">>cpu", "  >>arch" and "    = armv7".
	 */
	private static void appendData(StringBuffer sb, Data data, String indent) {
		sb.append(indent).append(">>").append(data.getName()).append('\n');
		Object o = data.getValue();
		if (o instanceof ArrayList) {
			ArrayList x = (ArrayList) o;
			for (int i = 0; i < x.size(); i++) {
				appendData(sb, (Data) x.get(i), indent + "  ");
			}
		} else {
			sb.append(indent).append("  = " + data.getValue() + "\n");
		}
	}

	public static int getMode() {
		return Device.mode;
	}

	public static int getWifiEsn(Context context) {
		// Cached after the first computation unless the result was -1, in which case every call
		// repeats the load and the MAC lookup.
		int wifiEsn = Device.wifiEsn;
		if (wifiEsn != -1)
			return Device.wifiEsn;

		// A stored ESN that cannot be loaded, through either exception, is treated as -1, the same
		// as having none.
		int storedEsn;
		try {
			storedEsn = EsnLoader.loadEsn(context);
		} catch (EsnLoadException e) {
			Logger.debug("<Device>", e.toString());
			storedEsn = -1;
		} catch (IOException e) {
			Logger.debug("<Device>", e.toString());
			storedEsn = -1;
		}

		String mac = getWifiMac(context);
		int esnFromWifi = mac != null ? mac.hashCode() : -1;

		// A live MAC hash wins over the stored value. The stored value is only a fallback when
		// Wi-Fi gives no MAC, which keeps the ESN stable across runs without Wi-Fi.
		wifiEsn = -1 != esnFromWifi ? esnFromWifi : storedEsn;
		Device.wifiEsn = wifiEsn;
		Logger.verbose("<Device>", "getWifiEsn() " + Integer.toHexString(wifiEsn));

		// Saves only when a fresh MAC hash exists and differs from what was loaded, so an
		// unchanged value is not rewritten. For example, stored -1 and MAC hash 0x1a2b leads to a
		// save; stored 0x1a2b and the same MAC hash leads to none. A failed save is only logged,
		// and the in-memory value is still used.
		if (-1 != esnFromWifi && esnFromWifi != storedEsn) {
			try {
				EsnLoader.saveEsn(context, Device.wifiEsn);
			} catch (EsnSaveException e) {
				Logger.debug("<Device>", e.toString());
			}
		}

		return Device.wifiEsn;
	}

	private static long getUsedSpace(File file) {
		long l = 0;
		if (file != null && file.exists() && file.isDirectory()) {
			StatFs stat = new StatFs(file.getPath());
			long blockSize = stat.getBlockSize();
			// Used space is total blocks minus available blocks. The detection code uses a result
			// above zero to reject empty or placeholder mount points.
			l = (stat.getBlockCount() - stat.getAvailableBlocks()) * blockSize;
			Logger.debug("<Device>", "Found " + l + " bytes " + file.getAbsolutePath());
		}
		return l;
	}

	public static void setLimit(int i) {
		Device.limit = i;
	}

	public static boolean canUseNativePlayer(String key) {
		// The first three checks turn off the native player for one streaming key on two tablet
		// variants at specific SDK levels. Any other key continues to the brand test below.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && isMediaPadNotFhd() && "cntv/ipad/m3u8".equals(key))
			return false;

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && isMediaPad10Fhd() && "cntv/ipad/m3u8".equals(key))
			return false;

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH && isMediaPadNotFhd() && "cntv/ipad/m3u8".equals(key))
			return false;

		// This passes for any SDK level outside the GINGERBREAD_MR1 to ICE_CREAM_SANDWICH range,
		// or for any brand other than the one tested; the system-build check below is still
		// applied. So that brand is refused only inside that SDK range, and its devices reporting
		// the tested system build prefix are refused at every level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 || !isMeizu()) {
			if (!isMeizuFlyme()) {
				return true;
			}
		}

		return false;
	}

	public static int getLimit() {
		return Device.limit;
	}

	/**
	 * Null and -1 mean not yet found, so a failed lookup is repeated on each call instead of being
	 * cached.
	 */
	private static String imei = null;
	private static String wifiMac = null;
	private static int imeiEsn = -1;
	private static int wifiEsn = -1;

	private static String getImei(Context context) {
		if (imei != null)
			return imei;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String embeddedId = tm.getDeviceId();
		// Blank and whitespace-only ids are rejected, the same as null.
		if (embeddedId != null && embeddedId.length() > 0 && embeddedId.trim().length() > 0) {
			imei = embeddedId;
			Logger.verbose("<Device>", "getImeiFromAndroid() " + embeddedId);
		} else {
			Logger.warn("<Device>", "getImeiFromAndroid() failed");
		}
		return imei;
	}

	private static String getWifiMac(Context context) {
		if (wifiMac != null)
			return wifiMac;

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Needs a Wi-Fi connection that reports a MAC. Otherwise wifiMac stays null and getWifiEsn
		// falls back to the stored ESN.
		if (wifiManager != null) {
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null) {
				String macAddress = connectionInfo.getMacAddress();
				if (macAddress != null && macAddress.length() > 0 && macAddress.trim().length() > 0) {
					wifiMac = macAddress;
					Logger.verbose("<Device>", "getWifiMacFromAndroid(): " + macAddress);
				} else {
					Logger.warn("<Device>", "getWifiMacFromAndroid() failed, no active wifi");
				}
			} else {
				Logger.warn("<Device>", "getWifiMacFromAndroid() failed, no active wifi");
			}
		}
		return wifiMac;
	}

	public static boolean isKnownExtension(String fileName) {
		// Only devices with an exact brandModel entry in extensionMaps can report a known
		// extension.
		if (fileName == null) {
			return false;
		}

		HashMap hm = (HashMap) extensionMaps.get(brandModel);
		if (hm == null) { // not a registered device
			return false;
		}

		int index = fileName.lastIndexOf(".");
		if (index < 0) { // no ext
			return false;
		}

		// Takes the text after the last dot, so "a.b.mkv" gives "mkv", and "clip." gives an empty
		// string that matches no key.
		String ext = fileName.substring(index + 1);
		if (ext == null) {
			return false;
		}

		// Keys are stored upper-case, so the lookup is case-insensitive: "wmv" and "WMV" both look
		// up "WMV".
		return hm.get(ext.toUpperCase()) != null;
	}

	public static boolean isCpuIncompatible() {
		// True only when none of the three architecture levels was found. Before
		// collectCompatibilityInfo runs it is always false, because all flags default to true.
		return !hasV7 && !hasV6 && !hasV5;
	}

	/**
	 * Returns true when the given key should be played through the jni player on this device.
	 */
	public static boolean prefersJniPlayer(String siteKey) {
		// A null or empty key falls to the final return and gets the jni player. Otherwise the
		// checks run in order and the first match returns true. Most checks pair a brand/model and
		// SDK level with specific site keys, but the models in the prefix list further down use
		// jni for every key. The three keys near the end use jni on any device, and anything left
		// uses the native player.
		if (siteKey != null && siteKey.length() != 0) {
			// Only adds context to the log lines and does not affect the decision.
			String info = ", " + siteKey + ", " + brandModel + ", sdk" + Build.VERSION.SDK_INT;

			if (isMeizu() && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 && "youku/ipad/m3u8".equals(siteKey)) {
				Logger.verbose("<Device>", jniHint + info);
				return true;
			}

			// mx
			if (brandModel.startsWith("Meizu/MEIZU MX") && Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1
					&& ("letv/ipad/m3u8".equals(siteKey) || UriUtils.isJniSource(siteKey))) {
				Logger.verbose("<Device>", jniHint + info);
				return true;
			}

			if (isMediaPadNotFhd()) {
				// On this tablet variant the behavior flips with SDK level: at
				// ICE_CREAM_SANDWICH_MR1 every key except three uses jni, while between
				// GINGERBREAD_MR1 and ICE_CREAM_SANDWICH only three listed keys do.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					if (!"doplive/3g/m3u8".equals(siteKey) && !"cntv/ipad/m3u8".equals(siteKey)
							&& !"163/ipad/m3u8".equals(siteKey)) {
						Logger.verbose("<Device>", jniHint + info);
						return true;
					}
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					if ("youku/ipad/m3u8".equals(siteKey) || "pptv_tv/ipad/m3u8".equals(siteKey)
							|| "pptv/ipad/m3u8".equals(siteKey)) {
						Logger.verbose("<Device>", jniHint + info);
						return true;
					}
				}
			}

			// samsung early
			if (isSamsungLegacy() && "qiyi/ipad/m3u8".equals(siteKey)) {
				Logger.verbose("<Device>", jniHint + info);
				return true;
			}

			// htc/moto on cntv
			if ((brandModel.startsWith("htc_wwe/Desire HD") || brandModel.startsWith("MOTO/MZ606"))
					&& "cntv/ipad/m3u8".equals(siteKey)) {
				Logger.verbose("<Device>", jniHint + info);
				return true;
			}

			// lg optimus
			boolean lgOptimus = brandModel.startsWith("lge/Optimus") || brandModel.startsWith("lge/LG-P970")
					|| brandModel.startsWith("lge/LG-P99");
			if (lgOptimus) {
				Logger.verbose("<Device>", jniHint + info);
				return true;
			}

			if ("m1905/ipad/m3u8".equals(siteKey) || "doplive/3g/m3u8".equals(siteKey)
					|| "qq/ipad/m3u8".equals(siteKey)) {
				Logger.verbose("<Device>", jniHint + info);
				return true;
			}

			Logger.verbose("<Device>", nativeHint + info);
			return false;
		} else {
			Logger.verbose("<Device>", jniHint + ", key is null");
		}
		return true;
	}

	// Returns the player to use: 1 = android player, 2 = ffmpeg player.
	public static int chooseOptimumPlayer(String url) {
		// Precedence: JNI unavailable, then the per-extension setting (1 or 2), then the global
		// mode when the setting is 3, then automatic detection. After that, a ts/f4v override and
		// an extension rule can still change the result. The method also sets
		// ApiUrls.playerAdjustable, proxyLocalSource and extensionRule, which callers read.
		Logger.info("<Device>", "chooseOptimumPlayer()..." + url);

		// The libraries are loaded or reloaded before NativeLibs.isJniUnavailable() is checked, so that
		// check sees the state after loading.
		if (!NativeLibs.isLoaded()) {
			Logger.info("<Device>", "chooseOptimumPlayer()/try MyLibs.load()");
			NativeLibs.load();
			Logger.info("<Device>", "chooseOptimumPlayer()/MyLibs.load() end");
		} else if (NativeLibs.needsReload()) {
			Logger.info("<Device>", "chooseOptimumPlayer()/try MyLibs.reload(true)");
			NativeLibs.reload(true);
			Logger.info("<Device>", "chooseOptimumPlayer()/MyLibs.reload(true) end");
		}

		String ext = UriUtils.getExtension(url);
		// Values other than 1, 2 or 3 (and 3 when the global mode is 0) all lead to automatic
		// detection.
		int nameSetting = LocalPlaySettings.getPlayModeByName(ext);
		int ret;
		// Stays false on the explicit setting paths, so the extension rule below can only adjust
		// automatic choices.
		ApiUrls.playerAdjustable = false;

		SnapshotInfo snap = null;
		boolean videoInfoQueried = false;
		if (NativeLibs.isJniUnavailable()) {
			ret = 1;
		} else if (1 == nameSetting) {
			ret = 1;
		} else if (2 == nameSetting) {
			ret = 2;
		} else if (3 == nameSetting && 0 != IndexStatus.globalPlayMode) {
			if (1 == IndexStatus.globalPlayMode) {
				ret = 1;
			} else if (2 == IndexStatus.globalPlayMode) {
				ret = 2;
			} else {
				ret = 1; // by default
			}

		} else {
			if (AvFileChecker.isAndroidAVFile(url)) {
				ApiUrls.playerAdjustable = true;
				ret = 1;
				Logger.verbose("<Device>", "chooseOptimumPlayer()/isAndroidAVFile");
			} else {
				String type = FileInfoUtil.getMimeType(url);
				if (type != null && type.startsWith("video/")) {
					// When the snapshot is null, videoInfoQueried is still set below, so the
					// ts/f4v step reuses this null instead of querying again and ends with ffmpeg.
					snap = CacheRefreshState.getSnapshotInfo(url);
					if (snap != null) {
						Logger.verbose("<Device>", "chooseOptimumPlayer()/getVideoInfo() playerType is "
								+ snap.flags);
					} else {
						Logger.warn("<Device>", "chooseOptimumPlayer()/getVideoInfo: failed");
					}
					if (snap != null && snap.hasFlag(CacheRefreshState.FLAG_ANDROID_PLAYER)) {
						videoInfoQueried = true;
						ret = 1;
						ApiUrls.playerAdjustable = true;
						Logger.verbose("<Device>",
								"chooseOptimumPlayer()/snap.supportPlayerType(FusionCode.ANDROID_PLAYER)");
					} else {
						videoInfoQueried = true;
						ret = 2;
					}
				} else {
					ret = 2;
				}
				// Every automatic choice that is not an Android AV file marks the result
				// adjustable, including non-video MIME types and a null type.
				ApiUrls.playerAdjustable = true;
			}
		}

		// Reset on every call, so a proxy flag from an earlier URL never carries over.
		ApiUrls.proxyLocalSource = false;
		// This override runs after any of the branches above, including explicit user settings.
		// For example, "clip.ts" whose snapshot codec string contains "h264" and "aac" keeps its
		// earlier player but turns on the proxy. With no codec it is forced to player 1, and with
		// no snapshot to player 2.
		if ("ts".equalsIgnoreCase(ext) || "f4v".equalsIgnoreCase(ext)) {
			Logger.verbose("<Device>", "chooseOptimumPlayer()/ext=" + ext + ", SDK=" + Build.VERSION.SDK_INT
					+ ", SettingByExt-" + nameSetting + ", GloablSetting = " + IndexStatus.globalPlayMode);
			// videoInfoQueried is true only when the automatic branch already asked for the
			// snapshot. It avoids a second getSnapshotInfo call for the same url.
			if (!videoInfoQueried) {
				snap = CacheRefreshState.getSnapshotInfo(url);
			}
			if (snap != null) {
				Logger.verbose("<Device>", "chooseOptimumPlayer()/getVideoInfo() playerType is " + snap.flags);
				if (snap.codec != null) {
					String codec = snap.codec.toLowerCase();
					// Both codec names must appear, in any case, because the codec string is
					// lowercased first.
					if (codec.indexOf("h264") >= 0 && codec.indexOf("aac") >= 0) {
						ApiUrls.proxyLocalSource = true;
						Device.logVerboseWithSupplement("should try proxy local source, for " + ext + " (" + codec
								+ ")");

						if (isMeizu()) {
							ret = 2;
						}
					} else {
						Device.logVerboseWithSupplement("do not try proxy local source, for " + ext + " (" + codec
								+ ")");
					}
				} else {
					Device.logVerboseWithSupplement("should try android without proxy, for " + ext
							+ " (unknown codecs)");
					ret = 1;
				}
			} else {
				Device.logVerboseWithSupplement("should try ffmpeg without proxy, for " + ext
						+ " (getVideoInfo failed)");
				ret = 2;
			}
		}

		if (ext != null && ext.length() > 0) {
			// Built for every URL with an extension and stored globally, even when it has no
			// entry. A URL without an extension clears the stored rule, so a stale rule is never
			// left behind.
			ExtensionPlayerRule rule = new ExtensionPlayerRule(ext.toLowerCase());
			ApiUrls.extensionRule = rule;
			if (rule.getEntry() != null) {
				rule.prepare();
				if (ApiUrls.playerAdjustable) {
					// Calls through ApiUrls.extensionRule, the same object as rule just assigned,
					// and passes ApiUrls.playerFlags.
					ret = ApiUrls.extensionRule.adjustPlayMode(ret, ApiUrls.playerFlags);
				}
			}
		} else {
			ApiUrls.extensionRule = null;
		}

		return ret;
	}

	private static void logVerboseWithSupplement(String msg) {
		Logger.verbose("<Device>", "chooseOptimumPlayer()/" + msg);
	}

	public static boolean isOmnipotent() {
		// Same exact-key test as isKnownExtension, but for the device as a whole and not one file.
		return extensionMaps.get(brandModel) != null;
	}

	public static boolean hasV7AndNeon() {
		// The combined checks only mean something after collectCompatibilityInfo, and before that
		// all of them return true.
		return hasV7 && hasNeon;
	}

	public static boolean hasV7AndVfpv3() {
		return hasV7 && hasVfpv3;
	}

	public static boolean hasV7AndVfp() {
		return hasV7 && hasVfp;
	}

	public static boolean hasV6AndVfp() {
		return hasV6 && hasVfp;
	}

	public static boolean hasV5AndVfp() {
		return hasV5 && hasVfp;
	}

	public static boolean isV6Capable() {
		return hasV6;
	}

	public static boolean isV5Capable() {
		return hasV5;
	}

	public static StringBuffer collectCompatibilityInfo() {
		Logger.warn("<Device>", "detectCompatibility()............");
		StringBuffer allInfo = new StringBuffer();

		/*cpu*/
		CpuInfoAnalyzer cc = new CpuInfoAnalyzer();
		appendData(allInfo, cc.analyze(), "");

		// Tested while the buffer holds only CPU analyzer text, because the other analyzers are
		// appended afterwards. The highest architecture found sets all lower levels too: "ARMv7"
		// sets v7, v6 and v5.
		if (allInfo.indexOf("armv7") >= 0 || allInfo.indexOf("ARMv7") >= 0 || allInfo.indexOf("Armv7") >= 0) {
			hasV7 = true;
			hasV6 = true;
			hasV5 = true;
		} else if (allInfo.indexOf("armv6") >= 0 || allInfo.indexOf("ARMv6") >= 0 || allInfo.indexOf("Armv6") >= 0) {
			hasV7 = false;
			hasV6 = true;
			hasV5 = true;
		} else if (allInfo.indexOf("armv5") >= 0 || allInfo.indexOf("ARMv5") >= 0 || allInfo.indexOf("Armv5") >= 0) {
			hasV7 = false;
			hasV6 = false;
			hasV5 = true;
		} else {
			hasV7 = false;
			hasV6 = false;
			hasV5 = false;
		}
		// These feature searches are case-sensitive. "vfp" also matches inside "vfpv3", so finding
		// vfpv3 always implies vfp.
		hasNeon = true;
		hasVfpv3 = true;
		hasVfp = true;
		if (allInfo.indexOf("neon") < 0) {
			hasNeon = false;
		}
		if (allInfo.indexOf("vfpv3") < 0) {
			hasVfpv3 = false;
		}
		if (allInfo.indexOf("vfp") < 0) {
			hasVfp = false;
		}
		if (Device.isCpuIncompatible()) {
			Logger.warn("<Device>", "cpu is incompatible");
		} else {
			Logger.warn("<Device>", "cpu is compatible");
		}
		Logger.warn("<Device>", " v7:" + hasV7 + " v6:" + hasV6 + " v5:" + hasV5 + " neon:" + hasNeon + " vfpv3:"
				+ hasVfpv3 + " vfp:" + hasVfp);

		// The memory, system and ffmpeg sections are appended after the flags are set, so their
		// text cannot influence them.
		appendData(allInfo, new MemoryInfoAnalyzer().analyze(), "");

		appendData(allInfo, new SystemInfoAnalyzer().analyze(), "");

		appendData(allInfo, new FfmpegInfoAnalyzer().analyze(), "");

		if (Device.isOmnipotent()) {
			Logger.warn("<Device>", brandModel + " is omnipotent");
		} else {
			Logger.warn("<Device>", brandModel + " not omnipotent");
		}
		Logger.warn("<Device>", "\nCollectiong information for compatibility testing....\n" + allInfo.toString());
		return allInfo;
	}

	public static File getDataDirectory() {
		// Resolved once and kept for the life of the process.
		if (Device.dataDirectory == null) {
			Device.dataDirectory = Environment.getDataDirectory();
		}
		return Device.dataDirectory;
	}

	public static File getSdCardDirectory() {
		File sd = null;
		// The secondary card is used only when the setting asks for it and detection found one.
		// Otherwise it falls back to primary external storage, which can be null.
		if (IndexStatus.useOtherSdCard) {
			sd = Device.detectOtherSdCard();
			if (sd != null) {
				return sd;
			}
		}

		sd = Device.getExternalStorage();
		return sd;

	}

	public static File getRootStorage() {
		File sharedPathFile = new File("/mnt");
		File storagePathFile = new File("/storage");
		File file = null;
		// With both roots present, the one with more free space wins, and a tie goes to /storage.
		// Returns null when neither exists.
		if (sharedPathFile.exists()) {
			if (storagePathFile.exists()) {
				StatFs statFs = new StatFs(sharedPathFile.getPath());
				long blockSize = statFs.getBlockSize();
				long shareSize = statFs.getAvailableBlocks() * blockSize;
				StatFs storageStatFs = new StatFs(storagePathFile.getPath());
				long storageBlockSize = storageStatFs.getBlockSize();
				long storageSize = storageStatFs.getAvailableBlocks() * storageBlockSize;
				if (shareSize > storageSize) {
					file = sharedPathFile;
				} else {
					file = storagePathFile;
				}
			} else {
				file = sharedPathFile;
			}
		} else {
			if (storagePathFile.exists()) {
				file = storagePathFile;
			}
		}
		Logger.debug("<Device>", "root Path:" + file);
		return file;
	}

	public static File getExternalStorage() {
		// Clears the cache when unmounted, so a later remount resolves the directory again instead
		// of returning a stale path.
		if (!Device.isExternalStorageMounted()) {
			Device.externalDirectory = null;
		} else if (Device.externalDirectory == null) {
			Device.externalDirectory = Environment.getExternalStorageDirectory();
			if (Device.externalDirectory != null) {
				String ss = null;
				try {
					// The canonical path is only logged and is not used for the returned File.
					ss = Device.externalDirectory.getCanonicalPath();
				} catch (IOException e) {
					Logger.error("<Device>", e.toString());
					ss = Device.externalDirectory.getAbsolutePath();
				}

				Logger.warn("<Device>", "getExternalStorage: " + ss + " found");
			}
		}
		return Device.externalDirectory;
	}

	public static boolean isExternalStorageMounted() {
		String str = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(str);
	}

	public static File detectOtherSdCard() {
		// Scans only once per process, until otherSdCardChecked is reset. A null result is cached
		// the same way as a found card.
		if (Device.otherSdCardChecked) {
			return otherSdCard;
		}
		Device.otherSdCardChecked = true;

		if (Device.otherSdCard == null) {
			File sd = Device.getExternalStorage();
			if (sd != null) {
				String externalPath = sd.getAbsolutePath();
				String externalParent = sd.getParent();
				String externalName = sd.getName();

				if (externalPath != null && externalPath.length() > 0) {
					// a path ending in '0' or '1' may have a sibling ending in the next digit
					int numTail = externalPath.charAt(externalPath.length() - 1);
					if ('0' == numTail || '1' == numTail) {
						// Replaces the final digit with the next one, for example
						// "/storage/sdcard0" becomes "/storage/sdcard1". A candidate is accepted
						// only if it is a directory with non-zero used space.
						String nextPath = externalPath.substring(0, externalPath.lastIndexOf(numTail)) + (char) ++numTail;
						File file = new File(nextPath);
						if (file.isDirectory() && 0L < Device.getUsedSpace(file)) {
							Device.otherSdCard = file;
							Logger.warn("<Device>", "detectOtherSdCard: " + file.getAbsolutePath() + " found");
							return Device.otherSdCard;
						} else {
							Logger.verbose("<Device>", "detectOtherSdCard: " + file.getAbsolutePath() + " not exists");
						}
					}

					if (sdSuffixes != null && sdSuffixes.length > 0) {
						for (String suffix : sdSuffixes) {
							// For parent "/storage" and name "sdcard0", the first suffix tried is
							// "/storage/sdcard02", then "/storage/sdcard01", and so on.
							String candidatePath = externalParent + "/" + externalName + suffix;
							File file = new File(candidatePath);

							if (file.isDirectory() && 0L < Device.getUsedSpace(file)) {
								Device.otherSdCard = file;
								Logger.warn("<Device>", "detectOtherSdCard: " + file.getAbsolutePath() + " found");
								return Device.otherSdCard;
							} else {
								Logger.verbose("<Device>", "detectOtherSdCard: " + file.getAbsolutePath() + " not exists");
							}
						}
					}

					if (extDirNames != null && extDirNames.length > 0) {
						for (String prefix : extDirNames) {
							// The prefix comes before the name, for example "/storage/extsdcard0".
							String candidatePath = externalParent + "/" + prefix + externalName;
							File file = new File(candidatePath);

							if (file.isDirectory() && 0L < Device.getUsedSpace(file)) {
								Device.otherSdCard = file;
								Logger.warn("<Device>", "detectOtherSdCard: " + file.getAbsolutePath() + " found");
								return Device.otherSdCard;
							} else {
								Logger.verbose("<Device>", "detectOtherSdCard: " + file.getAbsolutePath() + " not exists");
							}
						}
					}

					if (extSdDirNames != null && extSdDirNames.length > 0) {
						for (String subDir : extSdDirNames) {
							// Looks inside the primary directory, for example
							// "/storage/sdcard0/external_sd".
							String candidatePath = externalParent + "/" + externalName + "/" + subDir;
							File file = new File(candidatePath);

							if (file.isDirectory() && 0L < Device.getUsedSpace(file)) {
								Device.otherSdCard = file;
								Logger.warn("<Device>", "detectOtherSdCard: " + file.getAbsolutePath() + " found");
								return Device.otherSdCard;
							} else {
								Logger.verbose("<Device>", "detectOtherSdCard: " + file.getAbsolutePath() + " not exists");
							}
						}
					}
				}
			}

			// Reached when nothing near the primary path matched, or when there is no primary
			// storage at all.
			if (knownSdPaths != null && knownSdPaths.length > 0) {
				for (String sdPath : knownSdPaths) {
					if (sdPath != null && sdPath.length() > 0) {
						File file = new File(sdPath);
						if (file.isDirectory() && 0L < Device.getUsedSpace(file)) {
							Device.otherSdCard = file;
							Logger.warn("<Device>", "detectOtherSdCard: " + file.getAbsolutePath() + " found");
							return Device.otherSdCard;
						} else {
							Logger.verbose("<Device>", "detectOtherSdCard: " + file.getAbsolutePath() + " not exists");
						}
					}

				}
			}
		}
		return Device.otherSdCard;
	}

	public static boolean isOtherSdPreferred() {
		File sdcard1 = Device.getExternalStorage();
		Logger.warn("<Device>", "SD1: " + (sdcard1 != null ? sdcard1.getAbsolutePath() : "no"));
		File sdcard2 = Device.detectOtherSdCard();
		Logger.warn("<Device>", "SD2: " + (sdcard2 != null ? sdcard2.getAbsolutePath() : "no"));

		boolean result = false;
		// Decision order: no secondary card means primary; then an unmounted or missing primary
		// means secondary; then space is compared.
		if (sdcard2 == null || !sdcard2.isDirectory()) {
			Logger.warn("<Device>", "SD1 preferred (SD2 not exist)");
		} else if (!Device.isExternalStorageMounted()) {
			Logger.warn("<Device>", "SD2 preferred (SD1 unmounted)");
			result = true;
		} else if (sdcard1 == null || !sdcard1.isDirectory()) {
			Logger.warn("<Device>", "SD2 preferred (SD1 not exist)");
			result = true;
		} else {
			long sdcard2UsedSpace = Device.getUsedSpace(sdcard2);
			long sdcard1UsedSpace = Device.getUsedSpace(sdcard1);
			long sdcard2AvailableSpace = getAvailableSpace(sdcard2);
			long sdcard1AvailableSpace = getAvailableSpace(sdcard1);

			// 1024L*1024*1024 is 1073741824 bytes. For example, a secondary card using 8 GB
			// against 4 GB with 2 GB free wins here. If it has only 0.5 GB free, it wins only when
			// it has more free space than the primary.
			if (sdcard2UsedSpace > sdcard1UsedSpace && sdcard2AvailableSpace > 1024L * 1024 * 1024) {
				Logger.warn("<Device>", "SD2 preferred (used more and enough free > 1G)");
				result = true;
			} else if (sdcard2AvailableSpace > sdcard1AvailableSpace) {
				Logger.warn("<Device>", "SD2 preferred (more free)");
				result = true;
			} else {
				Logger.warn("<Device>", "SD1 preferred (more space or items)");
			}

		}
		return result;
	}

	public static long getTotalAvailableSpace() {
		long result = 0;

		File sdcard1 = Device.getExternalStorage();
		File sdcard2 = Device.detectOtherSdCard();

		File[] candidates = new File[2];
		int count = 0;
		if (sdcard1 != null && sdcard1.isDirectory()) {
			candidates[count++] = sdcard1;
		}
		// The secondary card must also have non-zero used space, the same acceptance test
		// detectOtherSdCard applies. A primary that is a directory is counted regardless of usage.
		if (sdcard2 != null && sdcard2.isDirectory() && 0L < Device.getUsedSpace(sdcard2)) {
			candidates[count++] = sdcard2;
		}

		File[] storages = null;
		if (count <= 0) {
			storages = null;
		} else {
			storages = new File[count];
			for (int i = 0; i < count; i++) {
				storages[i] = candidates[i];
			}
		}

		// The result is the sum of free bytes across at most two roots, and 0 when neither
		// qualifies.
		if (storages != null) {
			for (int i = 0; i < storages.length; i++) {
				result += getAvailableSpace(storages[i]);
			}
		}

		return result;
	}

	public static boolean hasActiveNetwork() {
		boolean hasNetwork = false;

		// Returns false without a context. Any active network counts, and the Wi-Fi check here
		// only chooses the log level.
		if (App.context != null) {
			ConnectivityManager connMgr = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr != null && connMgr.getActiveNetworkInfo() != null) {
				if ("WIFI".equalsIgnoreCase(connMgr.getActiveNetworkInfo().getTypeName())) {
					Logger.debug("<Device>", "Active Network is WIFI");
				} else {
					Logger.warn("<Device>", "Active Network not WIFI");
				}
				hasNetwork = true;
			} else {
				hasNetwork = false;
				Logger.warn("<Device>", "No Active Network Info");
			}
		}
		return hasNetwork;
	}

	public static boolean isWifiNetwork() {
		boolean isWifi = false;

		if (App.context != null) {
			ConnectivityManager connMgr = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr != null && connMgr.getActiveNetworkInfo() != null) {
				// The type name is compared case-insensitively, so only a Wi-Fi network gives
				// true, and a missing context or no active network gives false.
				if ("WIFI".equalsIgnoreCase(connMgr.getActiveNetworkInfo().getTypeName())) {
					isWifi = true;
					Logger.debug("<Device>", "Active Network is WIFI");
				} else {
					isWifi = false;
					Logger.warn("<Device>", "Active Network not WIFI");
				}
			} else {
				isWifi = false;
				Logger.warn("<Device>", "No Active Network Info");
			}
		}
		return isWifi;
	}

}
