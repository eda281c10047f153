package com.norbelia.android.player.device;

import android.util.Log;

/**
 * 日志输出.
 * 
 */
public final class Logger {
	/**
	 * By default only error and warn are written. enableAll() turns on the other three levels.
	 */
	private static boolean errorEnabled = true;

	private static boolean warnEnabled = true;

	private static boolean infoEnabled = false;

	private static boolean debugEnabled = false;

	private static boolean verboseEnabled = false;

	/**
	 * Every message goes out under this one tag, and the module appears only inside the message
	 * text.
	 */
	private static String tag = "tplayer";

	/**
	 * 开启所有级别的日志输出
	 */
	public static void enableAll() {
		verboseEnabled = true;
		debugEnabled = true;
		infoEnabled = true;
	}

	/**
	 * 输出verbose级别日志.
	 * 
	 * @param module
	 *            要显示在最前面用于标示该日志输出点的模块名
	 * @param message
	 *            日志输出内容
	 */
	public static void verbose(String module, String message) {
		if (verboseEnabled == false)
			return;
		Log.v(tag, formatMessage(module, message), null);
	}

	/**
	 * 输出warn级别日志.<br>
	 * 
	 * @param module
	 *            要显示在最前面用于标示该日志输出点的模块名
	 * @param message
	 *            日志输出内容
	 * @param tr
	 *            异常
	 */
	public static void warn(String module, String message, Throwable tr) {
		if (warnEnabled == false)
			return;
		Log.w(tag, formatMessage(module, message), tr);
	}

	/**
	 * 输出debug级别日志.
	 * 
	 * @param module
	 *            要显示在最前面用于标示该日志输出点的模块名
	 * @param message
	 *            日志输出内容
	 */
	public static void debug(String module, String message) {
		if (debugEnabled == false)
			return;
		Log.d(tag, formatMessage(module, message), null);
	}

	/**
	 * 输出error级别日志.<br>
	 * 
	 * @param module
	 *            要显示在最前面用于标示该日志输出点的模块名
	 * @param message
	 *            日志输出内容
	 * @param tr
	 *            异常
	 */
	public static void error(String module, String message, Throwable tr) {
		if (errorEnabled == false)
			return;
		Log.e(tag, formatMessage(module, message), tr);
	}

	/**
	 * 获取日志输出标志
	 */
	public static boolean isLoggable() {
		// Reflects only verbose, debug and info, not the error and warn switches.
		return verboseEnabled || debugEnabled || infoEnabled;
	}

	/**
	 * 输出info级别日志.
	 * 
	 * @param module
	 *            要显示在最前面用于标示该日志输出点的模块名
	 * @param message
	 *            日志输出内容
	 */
	public static void info(String module, String message) {
		if (infoEnabled == false)
			return;
		Log.i(tag, formatMessage(module, message), null);
	}

	/**
	 * 输出warn级别日志.<br>
	 * 
	 * @param module
	 *            要显示在最前面用于标示该日志输出点的模块名
	 * @param message
	 *            日志输出内容
	 */
	public static void warn(String module, String message) {
		warn(module, message, null);
	}

	/**
	 * 输出error级别日志.<br>
	 * 
	 * @param module
	 *            要显示在最前面用于标示该日志输出点的模块名
	 * @param message
	 *            日志输出内容
	 */
	public static void error(String module, String message) {
		error(module, message, null);
	}

	/**
	 * Adds a "J" prefix and wraps the module in angle brackets unless they are already present.
	 * For example, "FileUtil" with "x" gives "J<FileUtil> - x". The module must be non-null.
	 */
	private static String formatMessage(String module, String message) {
		StringBuffer sb = new StringBuffer();
		sb.append("J");
		if (!module.startsWith("<"))
			sb.append("<");
		sb.append(module);
		if (!module.endsWith(">"))
			sb.append(">");
		sb.append(" - ").append(message);
		return sb.toString();
	}
}
