/*
 * Checks the version server for a newer build, lets the user download it, and hands the finished
 * package to the installer. It also finds, opens or offers to install a companion browser. A
 * single instance, made by getInstance or prepare, owns the receiver that watches the download
 * service, so prepare must run before an update download is confirmed. Update checks go from
 * checkUpdate through the handler to handleUpdateJson, and a confirmed download stores its target
 * in pendingApk, which the receiver matches against the finished file. checkBrowser and
 * showBrowserPrompt share browserPromptPending, so the missing-browser dialog appears at most once
 * per check.
 */
package com.norbelia.android.player.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.app.AppPrefs;
import com.norbelia.android.player.app.main.MainActivity;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.service.connection.PlayerVersionJsonRequest;
import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.android.player.service.file.FileHelper;
import com.norbelia.android.player.task.Scheduler;

import java.io.File;

import org.json.JSONObject;

/**
 * 版本更新检查 (下载新版本并交给安装程序), 配套浏览器的查找与打开, 桌面快捷方式和浏览器提示.
 */
public final class BrowserLauncher {
	private static final String TAG = "<BrowserLauncher>";

	/** 配套浏览器: 平板版优先, 其次是迷你版. */
	static final String PAD_BROWSER = "com.tiantianpad.android.browser";
	static final String MINI_BROWSER = "com.tiantianmini.android.browser";

	/**
	 * Created lazily under the class lock by getInstance and never replaced, so the receiver below
	 * is registered only once per process.
	 */
	private static BrowserLauncher instance;

	/** 已排定但还没发出的自动检查所用的 handler. */
	private static Handler pendingHandler;

	/** 正在下载的新版本安装包, 下载完成后交给安装程序. */
	static File pendingApk;

	/** 浏览器检查发现没有配套浏览器时置位, 由 showBrowserPrompt 提示一次. */
	boolean browserPromptPending = false;

	/**
	 * Registered on the application context, so the receiver stays registered independently of any
	 * activity, including the one that started the download.
	 */
	private BrowserLauncher() {
		// 下载服务报告进度的广播 (状态 2 为下载完成): 新版本安装包下载完后交给安装程序.
		App.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Read once into a local so the path test and the installer call use the same
				// file, even if another confirmation replaces pendingApk meanwhile.
				File apk = pendingApk;
				if (apk != null && apk.getPath().equals(intent.getStringExtra("file_path"))
						&& intent.getIntExtra("download_status", 0) == 2) {
					// Cleared before the installer opens, so a repeated "finished" broadcast for
					// the same path does not open it a second time.
					pendingApk = null;
					Logger.info(TAG, "update downloaded: " + apk);
					DownloadHelper.openPackageInstaller(context, Intent.ACTION_VIEW, Uri.fromFile(apk));
				}
			}
		}, new IntentFilter("DownloadService.answer_poll"));
	}

	public static synchronized BrowserLauncher getInstance() {
		if (instance == null) {
			instance = new BrowserLauncher();
		}
		return instance;
	}

	/** 在使用静态方法前建立唯一的实例 (它接收下载完成的广播). */
	public static void prepare() {
		getInstance();
	}

	/** 立即向版本服务器查询, 回答以 1110 消息交给 handler. */
	public static void checkUpdate(Activity activity, Handler handler) {
		Logger.info(TAG, "checkUpdate()...");
		// The screen size is sent as "widthxheight" in pixels, for example "720x1280".
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		PlayerVersionJsonRequest request = new PlayerVersionJsonRequest(AppPrefs.getVersion(),
				String.valueOf(Device.getWifiEsn(activity)), String.valueOf(Device.getImeiEsn(activity)), "", "",
				"android", 0L, Build.MODEL, dm.widthPixels + "x" + dm.heightPixels, Device.getMode(), handler);
		// A failure to build or send the request is only logged, and the handler then receives
		// nothing.
		try {
			request.sendRequest(request.toJson());
		} catch (Exception e) {
			Logger.warn(TAG, "checkUpdate() / failed: " + e.toString());
		}
	}

	/** 排定一次自动检查: 由 checkUpdate(Activity) 或 Scheduler 中先到的一个发出. */
	public static void scheduleUpdateCheck(final Activity activity, Handler handler) {
		// A second schedule before the first one fires replaces the handler, so only the latest
		// caller gets the answer.
		pendingHandler = handler;
		Scheduler.getInstance().schedule(new Runnable() {
			@Override
			public void run() {
				// Goes through the instance method, which consumes pendingHandler; if
				// checkUpdate(Activity) already ran, this does nothing.
				getInstance().checkUpdate(activity);
			}
		});
	}

	/** 发出已排定的自动检查; 没有排定时什么也不做. */
	public final void checkUpdate(Activity activity) {
		// Taken and cleared together, so whichever of the scheduler and the direct caller comes
		// first sends the request, and the other finds null and returns.
		Handler handler = pendingHandler;
		pendingHandler = null;
		if (handler != null) {
			checkUpdate(activity, handler);
		}
	}

	/**
	 * 服务器的回答: {"version": 版本名, "code": 版本号, "url": 安装包地址, "desc": 说明}. 有更新的版本时询问是否下载,
	 * 手动检查时没有新版本也告知.
	 */
	public final void handleUpdateJson(final Activity activity, JSONObject json, boolean manual) {
		final String url = json.optString("url", "");
		String version = json.optString("version", "");
		PackageInfo info = AppPrefs.getPackageInfo();
		// Without package info the installed code counts as 0, so any positive server code is
		// treated as newer.
		int installed = info == null ? 0 : info.versionCode;
		// Example: server code 25, installed code 24 and a non-empty url show the download dialog.
		// A missing "code" reads as 0 and never wins. Otherwise a manual check reports the current
		// version and an automatic one stays silent.
		if (json.optInt("code", 0) > installed && url.length() > 0) {
			new AlertDialog.Builder(activity).setTitle(R.string.tp_dialog_new_version_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(activity.getString(R.string.tp_dialog_new_version_message, version,
							json.optString("desc", "")))
					.setPositiveButton(R.string.tp_menu_upgrade, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The saved file takes the url's last path segment as its name, for
							// example ".../player.apk" gives "player.apk".
							String name = Uri.parse(url).getLastPathSegment();
							String dir = FileHelper.getDownloadDir(name);
							// Set before the download starts so the receiver can match the
							// finished path; a later confirmation replaces it, and only the last
							// file is installed.
							pendingApk = new File(dir, name);
							DownloadHelper.addDownloadTask(activity, url, dir, name);
							Toast.makeText(activity, R.string.tp_notify_update_downloading, Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton(R.string.tp_dialog_later_on, null).show();
		} else if (manual) {
			new AlertDialog.Builder(activity).setTitle(R.string.tp_dialog_this_version)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(activity.getString(R.string.tp_dialog_no_new_version, AppPrefs.getVersion()))
					.setPositiveButton(R.string.tp_dialog_ok, null).show();
		}
	}

	public final boolean isPackageInstalled(String packageName) {
		try {
			// Only NameNotFoundException turns into false; any other failure propagates to the
			// caller.
			App.context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 已安装的配套浏览器 (平板版优先), 没有时为 null. */
	private String findBrowser() {
		// The tablet package wins when both are installed, and null sends callers to
		// handleNoBrowser.
		return isPackageInstalled(PAD_BROWSER) ? PAD_BROWSER : isPackageInstalled(MINI_BROWSER) ? MINI_BROWSER : null;
	}

	public final void openUrl(Activity activity, String packageName, Uri uri) {
		Logger.info(TAG, "openUrl() " + packageName + " " + uri);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Bound to the given package so no other viewer takes the uri; if that package cannot
		// handle it, the user is offered the market download instead.
		intent.setPackage(packageName);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			handleNoBrowser(activity);
		}
	}

	/** 用配套浏览器打开本地文件. */
	public static void launch(Activity activity, File file) {
		BrowserLauncher launcher = getInstance();
		String browser = launcher.findBrowser();
		if (browser == null) {
			launcher.handleNoBrowser(activity);
		} else {
			launcher.openUrl(activity, browser, Uri.fromFile(file));
		}
	}

	/** 没有配套浏览器: 询问是否到市场下载 (平板用平板版). */
	public final void handleNoBrowser(final Activity activity) {
		// A device mode above 1 is offered the tablet browser, and any other mode the mini one.
		final String browser = Device.getMode() > 1 ? PAD_BROWSER : MINI_BROWSER;
		new AlertDialog.Builder(activity).setTitle(R.string.tp_dialog_browser_title)
				.setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.tp_dialog_no_browser_message)
				.setPositiveButton(R.string.tp_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startMarket(activity, Uri.parse("market://details?id=" + browser));
					}
				}).setNegativeButton(R.string.tp_dialog_later_on, null).show();
	}

	/** 每 30 天一次: 记下检查时间, 没有配套浏览器时排定一次提示. */
	public final void checkBrowser(Activity activity) {
		// The time is stored before the lookup, so the 30-day wait restarts even when a browser is
		// found.
		IndexStatus.setLastBrowserCheck(System.currentTimeMillis());
		// Overwritten on every check, so installing a browser between checks clears a prompt that
		// was still pending.
		browserPromptPending = findBrowser() == null;
		Logger.info(TAG, "checkBrowser() / prompt pending: " + browserPromptPending);
	}

	public final void showBrowserPrompt(Activity activity) {
		// No dialog is shown on a finishing activity; the flag then stays set for the next call.
		if (browserPromptPending && !activity.isFinishing()) {
			// Cleared before the dialog so the prompt appears once per failed check.
			browserPromptPending = false;
			handleNoBrowser(activity);
		}
	}

	private static Uri getSpecialPageUri() {
		return Uri.parse("market://details?id=" + App.context.getPackageName());
	}

	/** 特别页是本程序在市场中的页面, 装有市场程序时才支持. */
	public final boolean isSpecialPageSupported() {
		// Null from resolveActivity means nothing handles the market: scheme, so the special page
		// counts as unsupported.
		return App.context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, getSpecialPageUri()),
				0) != null;
	}

	public final void openSpecialPage(Activity activity) {
		startMarket(activity, getSpecialPageUri());
	}

	/**
	 * Opens any view intent; when nothing can open the uri, only a short toast is shown.
	 */
	static void startMarket(Activity activity, Uri uri) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.tp_err_associated_application_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	/** 最后一个热门链接 (额外链接) 的网址, 取自设置文件 res/raw/system. */
	public static String getHotLinkUrl() {
		// The stored property value is cast to String as it is.
		return (String) FileHelper.loadDefaultProperties().get("extra_hot_link_url");
	}

	/** 在桌面上建立启动本程序的快捷方式. */
	public static void createShortcut(Activity activity) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(activity, MainActivity.class.getName());
		// The launcher's install-shortcut broadcast; the shortcut starts MainActivity as a normal
		// launcher entry.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.tp_app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, R.drawable.tp_icon_small));
		// Asks the launcher not to add a second shortcut if one with this name already exists.
		shortcut.putExtra("duplicate", false);
		activity.sendBroadcast(shortcut);
	}
}
