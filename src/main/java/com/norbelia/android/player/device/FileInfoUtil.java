/*
 * Formats byte sizes, bitrates, percentages, resolutions and elapsed or relative times into
 * display strings, and parses size and duration text back into numbers. Relative-time output
 * depends on localized format patterns that init(Context) loads into static fields; until init
 * succeeds, formatElapsed and formatRelativeTime return an empty string. showFileInfoDialog picks
 * a text source by MIME type: snapshot info for video, MediaStoreUtil for audio, and otherwise
 * getFileInfo. getFileInfo combines formatSize, formatRelativeTime and getRelativePath into
 * newline-separated lines.
 */
package com.norbelia.android.player.device;

import android.app.AlertDialog;
import android.content.Context;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.index.SnapshotInfo;
import com.norbelia.android.player.service.cache.CacheRefreshState;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 与媒体文件相关的基础工具类
 * 
 */
public final class FileInfoUtil {
	/**
	 * Set true only when init has loaded all nine patterns as non-empty strings; formatElapsed and
	 * formatRelativeTime check it before using any pattern field.
	 */
	private static boolean Init = false;

	/**
	 * Each of these fields holds a localized String.format pattern that takes one long count, and
	 * stays null until init loads it.
	 */
	private static String MilliSecond = null;

	private static String Second = null;

	private static String Minute = null;

	private static String Hour = null;

	private static String Day = null;

	private static String Month = null;

	private static String Year = null;

	/**
	 * Ago wraps an elapsed text for past times and Hence for future times; formatRelativeTime
	 * chooses between them by the sign of its argument.
	 */
	private static String Ago = null;

	private static String Hence = null;

	/**
	 * 将百分比进度格式化为字符串. eg. 10%
	 * 
	 * @param progress
	 *            进度(0~1)
	 */
	public static String formatPercent(float progress) {
		String out;
		// Zero or negative progress shows nothing. A tiny positive value such as 0.004 rounds to 0
		// and is raised to 1, giving "1%"; values above 1 are capped at "100%".
		if (progress <= 0.0f) {
			out = "";
		} else {
			int percent = Math.round(progress * 100);
			if (percent <= 0) {
				percent = 1;
			} else if (percent > 100) {
				percent = 100;
			}
			out = percent + "%";
		}
		return out;
	}

	/**
	 * 将比率格式化为带单位的字符串. eg. 10bps, 16Kbps, 2.0Mbps, 4.2Gbps
	 * 
	 * @param bitrate
	 *            比率(bps)
	 */
	public static String formatBitrate(int bitrate) {
		String out;
		// Non-empty results begin with a space. Example: 16384 bps falls in the second band, and
		// 16384/1024 rounds to 16, giving " 16Kbps"; 3,000,000 bps divided by 1048576 is 2.86,
		// giving " 2.9Mbps".
		if (bitrate <= 0) {
			out = "";
		} else if (bitrate < 1024) {
			out = String.format(" %dbps", bitrate);
		} else if (bitrate < 1024 * 1024) {
			out = String.format(" %dKbps", Math.round(bitrate / 1024f));
		} else if (bitrate < 1024 * 1024 * 1024) {
			out = String.format(" %.1fMbps", bitrate / (1024f * 1024f));
		} else {
			out = String.format(" %.1fGbps", bitrate / (1024f * 1024f * 1024f));
		}
		return out;
	}

	/**
	 * 将像素格式化为字符串. eg. 640x480
	 * 
	 * @param width
	 *            宽度, 以像素为单位
	 * @param height
	 *            高度, 以像素为单位
	 */
	public static String formatResolution(int width, int height) {
		// If either side is zero or negative, the result is an empty string rather than a partial
		// size.
		return (width > 0 && height > 0) ? String.format("%dx%d", width, height)
				: "";
	}

	/**
	 * 将文件长度格式化为字符串. eg. 10, 20K, 3.1M, 4.2G, 6.7E
	 * 
	 * @param fileLength
	 *            文件长度, 以字节为单位
	 */
	public static String formatSize(long fileLength) {
		String out;
		// Bands: below 1024, the raw byte count; below 100 KiB, a rounded K; below 10 MiB, one
		// decimal of M; below 1 GiB, a rounded M; below 1024^4, one decimal of G; above that, the
		// value divided by 1024^4 with an E suffix. Example: 5,000,000 bytes is 4.77 MiB, shown as
		// "4.8M". Negative lengths take the first band.
		if (fileLength < 1024) {
			out = String.format("%d", fileLength);
		} else if (fileLength < 1024 * 100) {
			out = String.format("%dK", Math.round(fileLength / 1024f));
		} else if (fileLength < 1024 * 1024 * 10) {
			out = String.format("%.1fM", fileLength / (1024f * 1024f));
		} else if (fileLength < 1024 * 1024 * 1024) {
			out = String.format("%dM", Math.round(fileLength / (1024f * 1024f)));
		} else if (fileLength < 1024L * 1024 * 1024 * 1024) {
			out = String.format("%.1fG", fileLength / (1024f * 1024f * 1024f));
		} else {
			out = String.format("%.1fE", fileLength
					/ (1024f * 1024f * 1024f * 1024f));
		}
		return out;
	}
	
	/**
	 * 获取视频文件的信息
	 * 
	 * @param file
	 *            文件
	 */
	public static String getVideoInfo(File file) {
		Logger.verbose("<FileInfo>", "getVideoInfo()...");
		String info = "";
		// Looks up cached snapshot data by absolute path; the result is its String.valueOf text,
		// or empty when nothing is cached.
		SnapshotInfo result = CacheRefreshState.getSnapshotInfo(file.getAbsolutePath());
		if (result != null) {
			info = String.valueOf(result);
		}
		return info;
	}

	/**
	 * 获取文件扩展名
	 * 
	 * @param fullPath
	 *            文件路径
	 */
	public static String getExtension(String fullPath) {
		String extension = "";
		// The dot must come after the last slash and must not be the final character. So
		// "dir.v/file" and "movie." both give an empty extension, while "a/b.mp4" gives "mp4".
		int separator = fullPath.lastIndexOf("/");
		int index = fullPath.lastIndexOf(".");
		if (index > separator && index < fullPath.length() - 1) {
			extension = fullPath.substring(index + 1, fullPath.length());
		}
		return extension;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文
	 */
	public static void init(Context context) {
		// A null context clears Init, so a later call with a valid context reloads every pattern;
		// once Init is true, further calls do nothing.
		if (context == null) {
			Logger.warn("<FileInfo>", "init() failed: sContext is null");
			Init = false;
		} else if (!Init) {
			// Patterns load in a fixed order, and loading stops at the first missing or empty
			// string. That leaves Init false, with any earlier fields already set.
			MilliSecond = context
					.getString(R.string.tp_util_fileinfo_milliseconds);
			if (MilliSecond == null || MilliSecond.length() == 0) {
				Logger.warn("<FileInfo>",
						"load util_fileinfo_milliseconds failed");
				Init = false;
			}
			else {
				Second = context.getString(R.string.tp_util_fileinfo_seconds);
				if (Second == null || Second.length() == 0) {
					Logger.warn("<FileInfo>", "load util_fileinfo_seconds failed");
					Init = false;
				}
				else {
					Minute = context.getString(R.string.tp_util_fileinfo_minutes);
					if (Minute == null || Minute.length() == 0) {
						Logger.warn("<FileInfo>",
								"load util_fileinfo_minutes failed");
						Init = false;
					}
					else {
						Hour = context.getString(R.string.tp_util_fileinfo_hours);
						if (Hour == null || Hour.length() == 0) {
							Logger.warn("<FileInfo>",
									"load util_fileinfo_hours failed");
							Init = false;
						}
						else {
							Day = context.getString(R.string.tp_util_fileinfo_days);
							if (Day == null || Day.length() == 0) {
								Logger.warn("<FileInfo>",
										"load xx failed");
								Init = false;
							}
							else {
								Month = context.getString(R.string.tp_util_fileinfo_months);
								if (Month == null || Month.length() == 0) {
									Logger.warn("<FileInfo>",
											"load util_fileinfo_days failed");
									Init = false;
								}
								else {
									Year = context.getString(R.string.tp_util_fileinfo_years);
									if (Year == null || Year.length() == 0) {
										Logger.warn("<FileInfo>",
												"load util_fileinfo_years failed");
										Init = false;
									}
									else {
										Ago = context.getString(R.string.tp_util_fileinfo_ago);
										if (Ago == null || Ago.length() == 0) {
											Logger.warn("<FileInfo>",
													"load util_fileinfo_ago failed");
											Init = false;
										}
										else {
											Hence = context.getString(R.string.tp_util_fileinfo_hence);
											if (Hence == null || Hence.length() == 0) {
												Logger.warn("<FileInfo>",
														"load util_fileinfo_hence failed");
												Init = false;
											} else {
												// Reached only when all nine strings are non-empty.
												Init = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 显示文件信息对话框
	 * 
	 * @param context
	 *            上下文
	 * @param file
	 *            文件
	 */
	public static void showFileInfoDialog(Context context, File file) {
		Logger.verbose("<FileInfo>", "fileInfoDialog()...");
		// The type comes from the file name's extension; an unknown type comes back as "*.*" and
		// so falls to the generic branch.
		String mimeType = FileInfoUtil.getMimeType(file.getName());
		String fileInfo;
		if (mimeType.startsWith("video/")) {
			fileInfo = FileInfoUtil.getVideoInfo(file);
		} else if (mimeType.startsWith("audio/")) {
			fileInfo = MediaStoreUtil.getAudioInfo(context, file);
		} else {
			fileInfo = FileInfoUtil.getFileInfo(context, file);
		}
		// The positive button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(context).setTitle(
				R.string.tp_dialog_media_info_title).setIcon(
				android.R.drawable.ic_dialog_info).setPositiveButton(
				R.string.tp_dialog_ok, null).setMessage(fileInfo).show();
	}

	/**
	 * 将文件长度格式化为字符串. eg. 未知, 10, 20K, 3.1M, 4.2G, 6.7E
	 * 
	 * @param fileLength
	 *            文件长度, 以字节为单位
	 */
	public static String formatLength(long fileLength) {
		String out;
		// Zero or negative lengths show the localized unknown-length text, or an empty string if
		// App.context is not yet set.
		if (fileLength > 0) {
			out = formatSize(fileLength);
		} else {
			out = (App.context != null) ? App.context
					.getString(R.string.tp_download_unknown_length) : "";
		}
		return out;
	}

	/**
	 * 获取音频文件的信息
	 * 
	 * @param context
	 *            上下文
	 * @param file
	 *            文件
	 */
	public static String getAudioInfo(Context context, File file) {
		return MediaStoreUtil.getAudioInfo(context, file);
	}

	/**
	 * 获取文件的MIME类型
	 * 
	 * @param fullPath
	 *            文件路径
	 */
	public static String getMimeType(String fullPath) {
		String extension = getExtension(fullPath);
		String mimeType = ErrorMessages.getInstance().getMimeType(extension);
		// ErrorMessages maps the extension; a null mapping becomes "*.*", which fails the video/
		// and audio/ prefix checks in showFileInfoDialog.
		return (mimeType == null) ? "*.*" : mimeType;
	}

	/**
	 * 将表示文件大小的字符串转换为整数. eg. 1B, 1KB, 1M, 1G, 1E
	 * 
	 * @param sFileLength
	 *            表示文件大小的字符串
	 * @throws ParseException
	 */
	public static long parseSize(String sFileLength) throws ParseException {
		// Accepts an optional minus sign, digits with an optional fraction, then up to two unit
		// letters matched case-insensitively. Example: "1.5M" gives 1.5 × 1048576 = 1572864. No
		// unit or "b" means bytes; an unknown unit or non-matching text throws ParseException at
		// offset 0.
		Pattern pattern = Pattern.compile("(-?\\d+\\.?\\d*)([\\w]{0,2})",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sFileLength);
		if (matcher.matches()) {
			double size = Double.parseDouble(matcher.group(1));
			String unit = matcher.group(2).toLowerCase();
			if (unit.equals("b") || unit.length() == 0) {
				return (long) size;
			} else if (unit.equals("k") || unit.equals("kb")) {
				return (long) (size * 1024);
			} else if (unit.equals("m") || unit.equals("mb")) {
				return (long) (size * 1024 * 1024);
			} else if (unit.equals("g") || unit.equals("gb")) {
				return (long) (size * 1024 * 1024 * 1024);
			} else if (unit.equals("e") || unit.equals("eb")) {
				// The E unit multiplies by 1024^4 in double arithmetic before the cast to long.
				return (long) (size * 1024 * 1024 * 1024 * 1024L);
			}
		}
		throw new ParseException(sFileLength, 0);
	}

	/**
	 * 格式化时间
	 * 
	 * @param time
	 *            时间
	 */
	public static String formatTime(long time) {
		// A time on the same local calendar day as now shows as HH:mm; any other day is shown
		// relative to now, which is empty before init succeeds.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		Date date = new Date(time);
		long now = System.currentTimeMillis();
		Date dateNow = new Date(now);
		int year = date.getYear();
		int month = date.getMonth();
		int day = date.getDate();
		if (year == dateNow.getYear() && month == dateNow.getMonth()
				&& day == dateNow.getDate()) {
			return df.format(date);
		}
		return formatRelativeTime(now - time);
	}

	/**
	 * 获取非视频文件的信息
	 * 
	 * @param context
	 *            上下文
	 * @param file
	 *            文件
	 */
	public static String getFileInfo(Context context, File file) {
		Logger.verbose("<FileInfo>", "getFileInfo()...");
		String sInfo = "";
		// A missing context, a null file or a file that does not exist yields an empty string.
		if (context == null || file == null || file.exists() == false) {
			return sInfo;
		}

		// 获取文件信息
		String name = file.getName();
		String path = file.getParent();
		String size = formatSize(file.length());
		// The age is now minus lastModified, so a positive value reads as a past time.
		String time = formatRelativeTime(System.currentTimeMillis()
				- file.lastModified());
		if (name != null) {
			// Each line is prefixed with a newline, so a non-empty result starts with one.
			sInfo += "\n"
					+ context.getString(R.string.tp_snapshot_filename, name
							.trim());
		}
		if (path != null) {
			// The parent directory is shown relative to the root storage, with a trailing slash.
			sInfo += "\n"
					+ context
							.getString(
									R.string.tp_snapshot_filepath,
									getRelativePath(path.trim())
											+ "/");
		}
		if (size != null) {
			sInfo += "\n"
					+ context.getString(R.string.tp_snapshot_filesize, size
							.trim());
		}
		if (time != null) {
			sInfo += "\n"
					+ context.getString(R.string.tp_snapshot_filetime, time
							.trim());
		}
		return sInfo;
	}

	/**
	 * 将表示时间的字符串转换为整数. eg. 1h, 1d, 1w, 1m, 1y
	 * 
	 * @param sDuration
	 *            表示时间的字符串
	 * @throws ParseException
	 */
	public static long parseDuration(String sDuration) throws ParseException {
		// Takes one optional unit letter: no unit or d means days, h hours, w 7 days, m 30 days
		// and y 360 days. Example: "2h" gives 2 × 3,600,000 = 7,200,000 ms, and "1.5d" gives
		// 129,600,000 ms.
		Pattern pattern = Pattern.compile("(-?\\d+\\.?\\d*)([\\w]{0,1})",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sDuration);
		if (matcher.matches()) {
			double time = Double.parseDouble(matcher.group(1));
			String unit = matcher.group(2).toLowerCase();
			if (unit.equals("d") || unit.length() == 0) {
				return (long) (time * 1000 * 3600 * 24);
			} else if (unit.equals("h")) {
				return (long) (time * 1000 * 3600);
			} else if (unit.equals("w")) {
				return (long) (time * 1000 * 3600 * 24 * 7);
			} else if (unit.equals("m")) {
				return (long) (time * 1000 * 3600 * 24 * 30);
			} else if (unit.equals("y")) {
				return (long) (time * 1000 * 3600 * 24 * 360);
			}
		}
		throw new ParseException(sDuration, 0);
	}

	/**
	 * 将一个相对过去或将来的时间格式化为字符串. eg. 5分钟前, 6小时后等.
	 * 
	 * @param ago
	 *            毫秒
	 */
	public static String formatRelativeTime(long ago) {
		if (Init == false) {
			return "";
		}

		// Positive values use the Ago pattern; zero and negative values are negated and use Hence.
		return (ago > 0) ? String.format(Ago, formatElapsed(ago)) : String
				.format(Hence, formatElapsed(-ago));
	}

	/**
	 * 将毫秒格式化为总播放时间. eg. 1小时2分, 2小时3分, 5小时
	 * 
	 * @param millSeconds
	 *            毫秒
	 */
	public static String formatTotalDuration(long millSeconds) {
		// Works in whole seconds, so anything under 1000 ms is empty. Example: 3,725,000 ms is
		// 3725 s, which is under 12 hours, so it gives hours 1 and minutes 2. Durations of 12
		// hours or more match no branch and also give an empty string. Non-empty results end with
		// a space.
		long seconds = millSeconds / 1000;
		String sTotalDuration = "";
		if (seconds < 1) {
			sTotalDuration = "";
		} else if (seconds < 60) {
			sTotalDuration += String.format(App.context.getString(R.string.tp_util_fileinfo_total_seconds), seconds) + " ";
		} else if (seconds < 60 * 60) {
			sTotalDuration += String.format(App.context.getString(R.string.tp_util_fileinfo_total_minutes_seconds), seconds / 60, seconds % 60) + " ";
		} else if (seconds < 60 * 60 * 12) {
			sTotalDuration += String.format(App.context.getString(R.string.tp_util_fileinfo_total_hours_minutes), seconds / 3600, (seconds / 60) % 60) + " ";
		}
		return sTotalDuration;
	}
	
	/**
	 * 去掉传入路径中的内置存储根路径.
	 * 
	 * @param path
	 *            要去除的路径
	 */
	public static String getRelativePath(String path) {
		File rootStorage = Device.getRootStorage();
		String rootStoragePath = rootStorage.getPath();
		// Strips the root only when the path starts with it; other paths and null come back
		// unchanged.
		if (path != null && path.indexOf(rootStoragePath) == 0) {
			return path.substring(rootStoragePath.length());
		}
		return path;
	}

	/**
	 * Picks the largest unit the duration reaches and formats the truncated whole count, using
	 * 30-day months and 360-day years. Example: 90,000 ms is at least a minute but under an hour,
	 * so the Minute pattern gets 1. Returns empty before init succeeds.
	 */
	public static String formatElapsed(long durationMS) {
		if (Init == false) {
			return "";
		}

		String restFormat = "";

		if (durationMS < 1000) {
			restFormat = String.format(MilliSecond, durationMS);
		} else if (durationMS < 1000 * 60) {
			restFormat = String.format(Second, durationMS / 1000);
		} else if (durationMS < 1000 * 60 * 60) {
			restFormat = String.format(Minute, durationMS / (1000 * 60));
		} else if (durationMS < 1000 * 60 * 60 * 24) {
			restFormat = String.format(Hour, durationMS / (1000 * 60 * 60));
		} else if (durationMS < 1000L * 60 * 60 * 24 * 30) {
			restFormat = String.format(Day, durationMS / (1000 * 60 * 60 * 24));
		} else if (durationMS < 1000L * 60 * 60 * 24 * 30 * 12) {
			restFormat = String.format(Month, durationMS /
					(1000L * 60 * 60 * 24 * 30));
		} else {
			restFormat = String.format(Year, durationMS /
					(1000L * 60 * 60 * 24 * 30 * 12));			
		}

		return restFormat;
	}
}
