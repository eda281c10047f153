/*
 * Process-wide mutable state kept in public static fields that other code reads and writes
 * directly; there are no accessors, so any class in the process can change a value. Both server
 * addresses are read from the settings file when the class is first loaded.
 */
package com.norbelia.android.player.common;

import java.util.concurrent.Semaphore;

import android.app.Activity;
import android.os.Handler;

import com.norbelia.android.player.data.SiteProfile;
import com.norbelia.android.player.index.ExtensionPlayerRule;
import com.norbelia.android.player.service.file.FileHelper;

/**
 * 全局共享的运行状态和服务器地址.
 */
public class ApiUrls {
	/** 版本检查和错误日志服务器的地址, 取自设置文件 res/raw/system. */
	public static String PLAYER_VERSION_URL = (String) FileHelper.loadDefaultProperties().get("player_version_url");

	public static String ERROR_LOG_URL = (String) FileHelper.loadDefaultProperties().get("error_log_url");

	public static Activity currentActivity;

	public static boolean isFrom3rdApp = false;

	public static Activity consoleActivity;

	public static Handler consoleHandler;

	/** 快照信息与缩略图两个缓存互斥使用的锁. */
	public static Semaphore infoCacheLock = new Semaphore(1);

	/**
	 * Like infoCacheLock and playerSemaphore, this has a single permit, so a holder must release
	 * it before anyone else can acquire; a permit never released blocks every later user.
	 */
	public static Semaphore thumbCacheLock = new Semaphore(1);

	/** 播放器的信号量. */
	public static Semaphore playerSemaphore = new Semaphore(1);

	public static int thumbWidth;

	public static int thumbHeight;

	/**
	 * networkAvailable and sdcardExists start true, so a read made before any check assumes both
	 * are present.
	 */
	public static boolean networkAvailable = true;

	public static boolean sdcardExists = true;

	public static boolean isFromNet;

	public static String siteName;

	public static SiteProfile siteProfile;

	public static int preferredEngine;

	/**
	 * playerEngine starts at 1, while preferredEngine starts at 0, the value SiteProfile.apply
	 * writes when a site has no rule.
	 */
	public static int playerEngine = 1;

	public static boolean autoEngine;

	public static boolean specialHost;

	public static boolean useProxy;

	public static boolean proxyLocalSource;

	public static boolean playerAdjustable;

	public static ExtensionPlayerRule extensionRule;

	public static int playerFlags;

	public static boolean newIntentArrival;

	public static boolean resumePlaying;

	public static boolean videoSwitching;

	public static boolean videoRestoring;

	public static boolean videoSeeking;

	public static boolean openTimedOut;

	public static boolean exceptionOccurred;

	public static int restartCount;

	public static boolean notificationShown;

	/**
	 * Local history starts enabled and stays so until something clears the flag.
	 */
	public static boolean localHistoryEnabled = true;

	public static boolean isHomeClick;

	public static boolean isServerTimeout;

	public static boolean isResRaw;

	public static int loopCount;
}
