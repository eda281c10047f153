/*
 * Reads Android's MediaStore to fetch video thumbnails under a five-second cancel timer, build
 * audio info text, resolve a content Uri to a file path, and cache a video index. loadVideoIndex
 * fills two static collections: a list of all videos, and a map from path to the entries that have
 * a thumbnail. hasThumbnail and getVideoId read only the map, and before the first load they
 * report false and -1. getAudioInfo builds the same name, path, size and age lines as the generic
 * file info, then appends tags from the first matching audio row.
 */
package com.norbelia.android.player.device;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 与MediaStore相关的工具类
 * 
 */
public final class MediaStoreUtil {
	/**
	 * Both collections are replaced as a whole by loadVideoIndex and are never edited in place.
	 */
	private static ArrayList videoList = null;

	/**
	 * Keyed by video file path, and holds only entries for which a thumbnail path was found.
	 */
	private static ConcurrentHashMap thumbnailMap = null;

	/**
	 * 从媒体存储中获取一张缩略图
	 * 
	 * @param id
	 *            视频ID
	 */
	public static Bitmap getThumbnail(long id) {
		Bitmap bitmap = null;
		if (App.context != null) {
			Logger.debug("<MediaStoreUtil>", "getThumbnailFromMediaStore(" + id
					+ ")");
			// The cancel thread starts before the blocking fetch and cancels this id's thumbnail
			// request five seconds later, whether or not the fetch has returned.
			try {
				// 缩略图最多等待5s
				new ThumbnailCancelThread(id).start();
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(App.context
						.getContentResolver(), id,
						MediaStore.Video.Thumbnails.MINI_KIND, null);
				Logger.debug("<MediaStoreUtil>", "getThumbnailFromMediaStore("
						+ id + ") " + (bitmap != null ? "OK" : "failed"));
			} catch (OutOfMemoryError e) {
				// Running out of memory while decoding is logged and treated as no thumbnail, so
				// null is returned.
				Logger.warn("<MediaStoreUtil>", "getThumbnailFromMediaStore("
						+ id + ") OutOfMemoryError: " + e.toString());
			}
		}
		return bitmap;
	}

	/**
	 * 获取音频文件信息
	 * 
	 * @param context
	 *            上下文
	 * @param file
	 *            文件
	 */
	public static String getAudioInfo(Context context, File file) {
		Logger.verbose("<MediaStoreUtil>", "getAudioInfo()...");
		String info = "";
		// A missing context, a null file or a nonexistent file yields an empty string.
		if (context == null || file == null || file.exists() == false) {
			return info;
		}

		// 获取文件信息
		String name = file.getName();
		String path = file.getParent();
		String size = FileInfoUtil.formatSize(file.length());
		String time = FileInfoUtil.formatRelativeTime(System.currentTimeMillis()
				- file.lastModified());
		if (name != null) {
			info += "\n"
					+ context.getString(R.string.tp_snapshot_filename, name.trim());
		}
		if (path != null) {
			info += "\n"
					+ context.getString(R.string.tp_snapshot_filepath, FileInfoUtil
							.getRelativePath(path.trim())
							+ "/");
		}
		if (size != null) {
			info += "\n"
					+ context.getString(R.string.tp_snapshot_filesize, size.trim());
		}
		if (time != null) {
			info += "\n"
					+ context.getString(R.string.tp_snapshot_filetime, time.trim());
		}
		String filePath = file.getAbsolutePath();
		// Matches the stored path either as given or prefixed with /mnt, and doubles single quotes
		// for the SQL literal. Example: /sdcard/it's.mp3 becomes
		// '/sdcard/it''s.mp3','/mnt/sdcard/it''s.mp3'.
		String selection = MediaStore.Audio.Media.DATA + " IN ('"
				+ filePath.replace("'", "''") + "','/mnt"
				+ filePath.replace("'", "''") + "')";
		String[] projection = null;
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				selection, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		// Only the first row is read, and the cursor is closed on both the found and the empty
		// path.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String title = blankToEmpty(cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
			String album = blankToEmpty(cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
			String artist = blankToEmpty(cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
			int durationMS = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
			cursor.close();
			// Blank tags were normalized to empty and are left out; a zero or negative duration is
			// left out too.
			if (title.length() > 0) {
				info += "\n"
						+ context.getString(R.string.tp_snapshot_title, title.trim());
			}
			if (album.length() > 0) {
				info += "\n"
						+ context
								.getString(R.string.tp_snapshot_album, album.trim());
			}
			if (artist.length() > 0) {
				info += "\n"
						+ context.getString(R.string.tp_snapshot_artist, artist.trim());
			}
			if (durationMS > 0) {
				info += "\n"
						+ context.getString(R.string.tp_snapshot_duration,
								FileInfoUtil.formatTotalDuration(durationMS));
			}
		} else if (cursor != null) {
			cursor.close();
		}
		return info;
	}

	/**
	 * 获取文件路径
	 * 
	 * @param uri
	 *            uri
	 */
	public static String getDataPath(Uri uri) {
		String res = null;
		if (App.context != null && uri != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = App.context.getContentResolver().query(uri, proj, null, null,
					null);

			// A result is returned only if the row holds a non-empty path naming an existing file;
			// otherwise the method returns null.
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (-1 != column_index) {
					res = cursor.getString(column_index);
					if (res == null || res.length() == 0
							|| new File(res).exists() == false) {
						res = null;
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;
	}

	/**
	 * 从MediaStore重新载入视频和视频缩略图索引
	 * 
	 * @param activity
	 *            Activity对象
	 * @return 如果找到视频则返回true, 否则返回false
	 */
	public static boolean loadVideoIndex(Activity activity) {
		if (activity == null) {
			return false;
		}

		String[] thumbnailProjection = { MediaStore.Video.Thumbnails.DATA,
				MediaStore.Video.Thumbnails.VIDEO_ID };
		String[] videoProjection = { MediaStore.Video.Media.DATA,
				MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.MIME_TYPE };

		Cursor thumbnailCursor = null;
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// managedQuery ties the cursor to the Activity's lifecycle, so the cursors are not closed
		// here.
		Cursor videoCursor = activity.managedQuery(uri, videoProjection, null,
				null, null);
		// 视频列表
		ArrayList<VideoEntry> videoList = new ArrayList<VideoEntry>();
		// 缩略图列表
		ConcurrentHashMap<String, VideoEntry> thumbnailMap =
				new ConcurrentHashMap<String, VideoEntry>();
		if (videoCursor != null && videoCursor.moveToFirst()) {
			do {
				// 从MediaStore得到视频信息
				VideoEntry videoEntry = new VideoEntry();
				videoEntry.path = videoCursor.getString(videoCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				videoEntry.mimeType = videoCursor.getString(videoCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				videoEntry.title = videoCursor.getString(videoCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				videoEntry.id = videoCursor.getInt(videoCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				// One thumbnail query runs per video, keyed by this id as a string.
				String videoId = String.valueOf(videoEntry.id);

				// 查询是否有该视频的缩略图
				thumbnailCursor = activity
						.managedQuery(
								MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
								thumbnailProjection,
								MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
								new String[] { videoId }, null);
				// 如果有该缩略图, 将其信息记录下来
				videoEntry.thumbnailPath = thumbnailCursor != null
						&& thumbnailCursor.moveToFirst() ? thumbnailCursor
						.getString(thumbnailCursor
								.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA))
						: null;

				// 加入视频列表
				videoList.add(videoEntry);

				// 如果有缩略图. 则加入缩略图列表
				if (videoEntry.thumbnailPath != null) {
					// Keyed by path, so two rows with the same path leave only the later one in
					// the map.
					thumbnailMap.put(videoEntry.path, videoEntry);
				}
			} while (videoCursor.moveToNext());
		}
		if (videoList.size() > 0) {
			// Both outcomes log at warn level, and a non-empty result appends the text of every
			// entry.
			Logger.warn("<MediaStoreUtil>", "init()/found " + videoList.size()
					+ " videos. " + videoList);
		} else {
			Logger.warn("<MediaStoreUtil>", "init()/No videos found");
		}
		if (thumbnailMap.size() > 0) {
			Logger.warn("<MediaStoreUtil>", "init()/" + "found "
					+ thumbnailMap.size() + " thumbnails. " + thumbnailMap);
		} else {
			Logger.warn("<MediaStoreUtil>", "init()/No thumbnals found");
		}
		// The static fields are swapped in only after both collections are fully built.
		MediaStoreUtil.videoList = videoList;
		MediaStoreUtil.thumbnailMap = thumbnailMap;
		// True when MediaStore listed at least one video, whether or not any has a thumbnail.
		return videoList.size() > 0;
	}

	/**
	 * 判断指定路径的视频是否有媒体存储的缩略图
	 * 
	 * @param fullPath
	 *            视频路径
	 */
	public static boolean hasThumbnail(String fullPath) {
		return thumbnailMap != null ? thumbnailMap.containsKey(fullPath) : false;
	}

	/**
	 * 从媒体存储中获取视频的ID
	 * 
	 * @param fullPath
	 *            视频路径
	 */
	public static long getVideoId(String fullPath) {
		// Only videos with a thumbnail can be found here, so an indexed video without one still
		// gives -1.
		if (hasThumbnail(fullPath)) {
			VideoEntry v = (VideoEntry) thumbnailMap.get(fullPath);
			return v != null ? v.id : -1;
		}
		return -1;
	}

	private static String blankToEmpty(String s) {
		// Null or whitespace-only text becomes empty; other text is returned untrimmed.
		return (s == null || s.trim().length() == 0) ? "" : s;
	}

}
