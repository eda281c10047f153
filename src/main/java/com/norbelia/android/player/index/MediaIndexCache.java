/*
 * Keeps a loaded media index, the set of selected folders and a load state in static fields, and
 * serves per-item reads, counts and statistics from them. init supplies the Handler that every
 * progress and result message goes through and creates the CacheRefreshState used for snapshots;
 * until it runs, messages are dropped. deserialize loads the index through MediaScanner, derives
 * the folder selection, and moves the state to 2, after which checkObsolete may push it back to 1.
 * refreshCache, cleanObsoleteCache and clearAllCache walk media or cache files and stop early when
 * the shared interrupted flag is set, which startLoad clears.
 */
package com.norbelia.android.player.index;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.service.cache.CacheRefreshState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MediaIndexCache {

	/**
	 * Target of sendMessage; null until init runs.
	 */
	private static Handler handler;
	/**
	 * Read before each file by the loops in refreshCache, cleanObsoleteCache and clearAllCache;
	 * set through setInterrupted and cleared by startLoad.
	 */
	private static boolean interrupted = false;
	
	/**
	 * Keys are absolute folder paths mapped to "T". Null means every folder counts as selected,
	 * while an empty map means none does.
	 */
	static Map selectedFolders;
	/**
	 * The per-item getters read its parallel arrays directly, so callers need a loaded index and a
	 * position below getIndexCount.
	 */
	static MediaIndex indexData;
	/**
	 * Load state: startLoad sets 3, deserialize sets 4 while loading, then 2 on success or 0 on a
	 * load error, and reset and checkObsolete set 1.
	 */
	static int state;
	/**
	 * Created by init; getSnapshot, interrupt and setMaxQueueLength only log a warning while it is
	 * null.
	 */
	static CacheRefreshState snapUtil;
	
	public static int getState() {
		return state;
	}
	
	/**
	 * Returns the largest of four grid estimates built from the short and long screen sides, never
	 * less than 6. For 480x800: 2 columns by 4 rows gives 8, then 1x7=7, 3x2=6 and 1x6=6, so the
	 * result is 8. A zero or negative side returns 6 at once.
	 */
	public static int computeCacheCount(int widthPx, int heightPx) {
		int count = 6;
		
		if (widthPx <= 0 || heightPx <= 0)
			return count;
		
		int shortLen = Math.min(widthPx, heightPx);
		int longLen = Math.max(widthPx, heightPx);
		
		int colSide;
		if (shortLen < 480)
			colSide = 2;
		else
			colSide = 2 * shortLen / 480;
		
		// The float ratio keeps the fraction of long over short side; adding 1 before truncating
		// yields one more than the floor, so 800*2/480=3.33 becomes 4 rows.
		int rowSide = (int)(1 + longLen * (float)colSide / shortLen);
		if (colSide * rowSide > count)
			count = colSide * rowSide;
		
		if (shortLen < 640)
			colSide = 1;
		else
			colSide = shortLen / 640;
		
		
		if (shortLen < 800)
			rowSide = 7;
		else
			rowSide = 7 * shortLen / 800;
		
		
		if (colSide * rowSide > count)
			count = colSide * rowSide;
		
		colSide = Math.max(widthPx, heightPx);
		rowSide = Math.min(widthPx, heightPx);
		
		if (colSide < 800)
			colSide = 3;
		else
			colSide = 3 * colSide / 800;
		
		rowSide = (int)(1 + rowSide * (float)colSide / longLen);
		
		if (colSide * rowSide > count) {
			count = colSide * rowSide;
		}
		
		
		
		colSide = Math.max(widthPx, heightPx);

		if (colSide < 640)
			colSide = 1;
		else
			colSide = colSide / 640;
		
		if (longLen < 480)
			rowSide = 4;
		else
			rowSide = 4 * longLen / 480;
		
		if (colSide * rowSide > count) {
			count = colSide * rowSide;
		}
		
		return count;
	}
	
	/**
	 * Turns the map's String keys into File objects, keeps only those that exist on disk, and
	 * sorts them with FilePathComparator. A null or empty map yields null, but a map whose paths
	 * are all missing yields an empty list.
	 */
	public static ArrayList getSortedMediaFolderList(final Map mediaFolderMap) {
		final String TAG = "<Index>";

		Logger.debug(TAG, "getSortedMediaFolderList()");

		if (mediaFolderMap == null || mediaFolderMap.size() == 0) {
			return null;
		}

		ArrayList mediaFolderList = new ArrayList();
		int count = mediaFolderMap.size();
		Iterator iterator = mediaFolderMap.entrySet().iterator();
		String mediaPath;
		// Bounded by both the map size and hasNext, so the loop ends at whichever comes first.
		for (int i = 0; i < count && iterator.hasNext(); i++) {
			Map.Entry pairs = (Map.Entry) iterator.next();
			mediaPath = (String) pairs.getKey();

			File mediaFolderFile = new File(mediaPath);
			if (mediaFolderFile.exists()) {
				mediaFolderList.add(mediaFolderFile);
			} else {
				Logger.warn(TAG, mediaFolderFile + "/ not exists");
			} 
		}

		Collections.sort(mediaFolderList, new FilePathComparator());
		return mediaFolderList;
	}
	
	
	/**
	 * Messages are dropped silently until init has supplied a handler.
	 */
	static void sendMessage(int what, int arg1, int arg2, Object obj) {
		if (handler != null) {
			Message message = Message.obtain();
			message.what = what;
			message.arg1 = arg1;
			message.arg2 = arg2;
			message.obj = obj;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Must run before anything that needs snapUtil or expects messages; each call replaces
	 * snapUtil with a new CacheRefreshState.
	 */
	public static void init(Handler _handler) {
		Logger.info("<Index>", "init()...");
		handler = _handler;
		
		snapUtil = new CacheRefreshState(_handler);
		
		Logger.info("<Index>", "init() OK");
	}

	/**
	 * Pairs flags with list entries by position, so the flags must follow the list's order, such
	 * as that of getSortedMediaFolderList. Only the first min(size, length) pairs count. Null
	 * inputs or zero pairs clear the map, which selects everything, while pairs that are all
	 * unchecked leave an empty map that selects nothing.
	 */
	public static void setFolderSelected(ArrayList list, boolean[] checkedFlags) {
		Logger.debug("<Index>", "setFolderSelected()...");

		if (list == null || checkedFlags == null) {
			selectedFolders = null;
			return;
		}

		Logger.debug("<Index>", "sortedMediaFolderList: " + list);

		int n = Math.min(list.size(), checkedFlags.length);
		if (n > 0) {
			Map m = new HashMap();
			for (int i = 0; i < n; i++) {
				if (checkedFlags[i]) {
					m.put(((File) list.get(i)).getAbsolutePath(), "T");
				} // if
			} // for
			selectedFolders = m;

			Logger.debug("<Index>", "folderSelectedMap: " + selectedFolders);
		} else {
			selectedFolders = null;
		}
	}

	/**
	 * Sets state 3 and clears interrupted, then starts two threads and returns without waiting for
	 * either.
	 */
	public static synchronized void startLoad(boolean needsScan) {
		state = 3;
		interrupted = false;
		
		new StartupDelayThread().start();

		(new Thread(new MediaIndexReloader(needsScan))).start();
	}

	
	
	/**
	 * Codes 100 to 199 inclusive are the index's messages, progress and success as well as errors;
	 * MediaActivityHandler hands them all to handleIndexMessage. deserialize reports a missing SD
	 * card as 100.
	 */
	public static boolean isIndexMessage(int code) {
		return code >= 100 && code <= 199;
	}
	
	
	/**
	 * Same rule as selectedFolders: with no map every path, including null, is selected.
	 */
	private static boolean isFolderSelected(String path) {
		return selectedFolders == null || selectedFolders.containsKey(path); 
	}

	/**
	 * Returns false when no index is loaded or the info is null; otherwise returns whatever
	 * setItem reports for that path.
	 */
	public static boolean updateSnapshot(String filePath, SnapshotInfo snapshotInfo) {
		boolean success = false;
		
		if (indexData == null) {
			Logger.warn("<Index>", "IndexData uninitialized");
		} else if (snapshotInfo == null) {
			Logger.warn("<Index>", "invalid snapshot");
		} else {
			success = indexData.setItem(filePath, snapshotInfo);
		}
		
		return success;
	}

	public static void reset() {
		state = 1;
	}

	/**
	 * Forwards the limit to snapUtil, so it has effect only after init.
	 */
	public static void setMaxQueueLength(int length) {
		{
			if (snapUtil != null) {
				snapUtil.setMaxQueueLength(length);
				
				Logger.warn("<Index>", "setMaxQueueLength(" + length + ")");
			} else {
				Logger.warn("<Index>", "setMaxQueueLength() Failed");
			}
		}
	}

	
	/**
	 * The cache loops read this flag before each file; startLoad clears it again.
	 */
	public static void setInterrupted(boolean value) {
		interrupted = value;
	}

	public static String getFileName(int i) {
		return indexData.names[i];
	}

	/**
	 * Counts index entries per folder path; for directories "/a", "/a", "" and "/b" the result is
	 * {"/a"=2, "/b"=1}. Null or empty paths, including entries cleared by deleteItem, are skipped.
	 * The loop bound comes from getIndexCount, which reads indexData, while entries are read from
	 * data, so callers pass indexData or data already stored there.
	 */
	private static Map buildFolderMap(MediaIndex data) {
		final String TAG = "<Index>";
		
		Logger.debug(TAG, "getMediaFolderMap()");
		
		Map folderMap = null;
		if (getIndexCount() == 0) {
			return null;
		}

		folderMap = new HashMap();
		int totalFileCount = getIndexCount();
		Logger.debug(TAG, "total index item: " + totalFileCount);
		int folderCount = 0;
		for (int i = 0; i < totalFileCount; i++) {
			String path = data.directories[i];
			if (path == null || path.length() == 0) {
				// items without a folder are not counted
			} else if (!folderMap.containsKey(path)) {
				folderMap.put(path, 1);
				folderCount++;
			} else {
				folderMap.put(path, ((Integer) folderMap.get(path)).intValue() + 1);
			}
		} // for
		// When every entry lacks a folder the method returns null rather than an empty map.
		if (totalFileCount != 0 && folderCount == 0) {
			Logger.warn(TAG, "no valid path found");
			folderMap = null;
		}
		return folderMap;
	}


	/**
	 * Acts only in state 2. The index is reloaded when free space has moved by at least 10 MiB
	 * (10485760 bytes) from the value stored in the index, for example 500 MiB then 489 MiB, when
	 * MediaScanner rejects the index, or when IndexStatus asks for a reload; it then calls
	 * IndexStatus.reload and sets state 1.
	 */
	public static void checkObsolete() {
		final String TAG = "<Index>";
		Logger.debug(TAG, "checkObsolete()");
		
		if (2 == state) {
			
			MediaIndex data = indexData;
			
			boolean needsReload = false;
			if (data == null) {
				Logger.warn("<IndexLoader>", "Index not load");
			} else {
				final long SPACE_DELTA = 10 * 1024 * 1024;
				long currentFreeSpace = Device.getTotalAvailableSpace();
				if (Math.abs(currentFreeSpace - data.freeSpace) >= SPACE_DELTA) {
					Logger.debug("<IndexLoader>", "Index needed be reload, for space has changed more than " + SPACE_DELTA);
					needsReload = true;
				} else if (!MediaScanner.isIndexValid(data)) {
					Logger.debug("<IndexLoader>", "Index needed be reload, isIndexValid() = false");
					needsReload = true;
				}
			}
			// IndexStatus.shouldReload is still consulted when no index is loaded.
			if (needsReload || IndexStatus.shouldReload(true)) {
				IndexStatus.reload(true);
				state = 1;
			}
		} 
	}

	public static int getIndexCount() {
		return indexData != null ? indexData.size() : 0;
	}

	public static String getTitle(int i) {
		return indexData.fileNames[i];
	}
	
	/**
	 * Selects every existing folder that holds indexed items, unless it contains a ".skip"
	 * directory. It returns null when there is no index or no existing folder, which
	 * selectedFolders treats as all selected; if every folder has ".skip" the map is empty and
	 * nothing is selected.
	 */
	static Map getFolderSelectedMap(MediaIndex data) {
		final String TAG = "<Index>";
		
		Logger.debug(TAG, "getMediaFolderSelectedMap()");

		Map folderMap = null;
		if (getIndexCount() == 0) {
			return null;
		}

		folderMap = buildFolderMap(data);
		if (folderMap == null || folderMap.size() == 0) {
			return null;
		}

		ArrayList folderPathList = getSortedMediaFolderList(folderMap);
		if (folderPathList == null || folderPathList.size() == 0) {
			return null;
		}

		Map folderSelectedMap = new HashMap();
		{
			int n = folderPathList.size();
			for (int i = 0; i < n; i++) {
				File mediaFolder = (File) folderPathList.get(i);
				String mediaPath = mediaFolder.getAbsolutePath();

				// a ".skip" directory inside a media folder leaves the folder unselected
				File disabledFolder = new File(mediaPath + "/.skip");
				if (disabledFolder.exists() && disabledFolder.isDirectory()) {
					folderSelectedMap.remove(mediaFolder.getAbsolutePath());
				} else {
					folderSelectedMap.put(mediaPath, "T");
				}
			}
			return folderSelectedMap;
		}
	}
	
	/**
	 * Counts index entries whose folder is selected; without a map every entry counts, and without
	 * an index it returns 0.
	 */
	public static int getSelectedCount() {
		if (indexData != null) {
			int result = 0;
			String[] mediaPath = indexData.directories;
			for (String path : mediaPath) {
				if (isFolderSelected(path)) {
					result++;
				}
			}
			return result;
		} else {
			return 0;
		}
	}

	public static String getPath(int i) {
		return indexData.directories[i];
	}

	public static long getIndexTime() {
		return indexData.scanTime;
	}

	public static String getKey(int i) {
		return indexData.filePaths[i];
	}

	/**
	 * Stops snapshot work inside snapUtil; this is separate from the interrupted flag, which only
	 * the file loops read.
	 */
	public static void interrupt() {
		Logger.debug("<Index>", "interrupt()");
		
		if (snapUtil != null)
			snapUtil.interrupt();
		else 
			Logger.warn("<Index>", "snapUtil is null");
	}

	public static long getTimestamp(int i) {
		return indexData.modifiedTimes[i];
	}

	/**
	 * In each of the .snapshot and .thumbnail folders under .tplayer on the SD card, deletes plain
	 * files last modified at least 30 days ago (2592000000 ms = 30 x 86400000). A missing folder
	 * is created instead, so the first run deletes nothing.
	 */
	public static synchronized void cleanObsoleteCache() {
		final String TAG = "<Index>";
		Logger.info(TAG, "cleaning obsolete cache ...");
		
		int obsoleteCount = 0;
		String rootPath = Device.getSdCardDirectory().getPath();
		{
			File tplayerDir = new File(rootPath + "/.tplayer");
			// Creating the parent first lets the subfolder mkdirs below start from an existing
			// .tplayer directory.
			if (!tplayerDir.exists()) {
				tplayerDir.mkdirs();
			}
			File snapDir = new File(rootPath + "/.tplayer/.snapshot");
			if (!snapDir.exists()) {
				snapDir.mkdirs();
			} else {
				File[] files = snapDir.listFiles();
				try {Thread.sleep(0);} catch(InterruptedException ex) {}
				
				if (files != null && files.length > 0) {
					try {
						try {
							Logger.verbose(TAG, "info_cache.acquire()");
							// Deletion runs while infoCacheLock is held; the finally block
							// releases it even when a delete throws, and the outer catch only
							// logs.
							ApiUrls.infoCacheLock.acquire();
							
							for (File f : files) {
								if (interrupted)
									break;
								if (!f.isDirectory()) {
									// files older than 30 days are obsolete
									if (System.currentTimeMillis() - f.lastModified() >= 2592000000L) {
										f.delete();
										obsoleteCount++;
										
										Logger.debug(TAG, f.getName() + " is obsolete, cleaned.");
									}
								}
							}
						} finally {
							Logger.verbose(TAG, "info_cache.release()");
							ApiUrls.infoCacheLock.release();
						}
					} catch (Exception ex) {
						Logger.error(TAG, "Exception: " + ex.toString());
					} finally {
						try {Thread.sleep(0);} catch(InterruptedException ex) {}
					}
				}
			}
			
			File thumbDir = new File(rootPath + "/.tplayer/.thumbnail");
			if (!thumbDir.exists()) {
				thumbDir.mkdirs();
			} else {
				File[] files = thumbDir.listFiles();
				
				try {Thread.sleep(0);} catch(InterruptedException ex) {}
				
				if (files != null) {
					try {
						try {
							Logger.verbose(TAG, "thumb_cache.acquire()");
							// Thumbnail deletions are logged but not added to obsoleteCount, so
							// message 144 reports snapshot files only.
							ApiUrls.thumbCacheLock.acquire();
							
							for (File f : files) {
								if (interrupted)
									break;
								if (!f.isDirectory()) {
									// files older than 30 days are obsolete
									if (System.currentTimeMillis() - f.lastModified() >= 2592000000L) {
										f.delete();
										
										Logger.debug(TAG, f.getName() + " is obsolete, cleaned.");
									}
								}
							}
						} finally {
							Logger.verbose(TAG, "thumb_cache.release()");
							ApiUrls.thumbCacheLock.release();
						}
					} catch (Exception ex) {
						Logger.error(TAG, "Exception: " + ex.toString());
					} finally {
						try {Thread.sleep(0);} catch(InterruptedException ex) {}
					}
				}
			} 
		}
		
		// Message 144 carries the count in arg1 and is sent only when at least one snapshot file
		// went.
		if (obsoleteCount > 0) {
			sendMessage(144, obsoleteCount, 0, null);
			Logger.info(TAG, "cleaning obsolete cache OK");
		}
	}

	public static long getSize(int i) {
		return indexData.sizes[i];
	}

	/**
	 * Deletes every plain file in the .snapshot and then the .thumbnail folder, each under its own
	 * lock, and posts message 141 with a status string before each folder. Subfolders are left
	 * alone, missing folders are created, and message 142 is sent at the end even if the
	 * interrupted flag cut a loop short.
	 */
	public static synchronized void clearAllCache() {
		final String TAG = "<Index>";
		Logger.info(TAG, "cleaning all cache ...");
		
		String rootPath = Device.getSdCardDirectory().getPath();
		{
			File tplayerDir = new File(rootPath + "/.tplayer");
			if (!tplayerDir.exists()) {
				tplayerDir.mkdirs();
			}
			File snapDir = new File(rootPath + "/.tplayer/.snapshot");
			if (!snapDir.exists()) {
				snapDir.mkdirs();
			} else {
				sendMessage(141, 0, 0, App.context.getString(R.string.tp_status_cache_deleting_info));
				
				try {Thread.sleep(0);} catch(InterruptedException ex) {}
				
				File[] files = snapDir.listFiles();
				
				try {Thread.sleep(0);} catch(InterruptedException ex) {}

				if (files != null && files.length > 0) {
					try {
						try {
							Logger.verbose(TAG, "info_cache.acquire()");
							ApiUrls.infoCacheLock.acquire();
							
							for (File f : files) {
								if (interrupted)
									break;
								if (!f.isDirectory()) {
									f.delete();
								}
							}
							Logger.debug(TAG, "all info cache cleaned");
						} finally {
							Logger.verbose(TAG, "info_cache.release()");
							ApiUrls.infoCacheLock.release();
						}
					} catch (Exception ex) {
						Logger.error(TAG, "Exception: " + ex.toString());
					} finally {
						try {Thread.sleep(0);} catch(InterruptedException ex) {}
					}
				}
			}
			
			File thumbDir = new File(rootPath + "/.tplayer/.thumbnail");
			if (!thumbDir.exists()) {
				thumbDir.mkdirs();
			} else {
				sendMessage(141, 0, 0, App.context.getString(R.string.tp_status_cache_deleting_thumb));
				
				File[] files = thumbDir.listFiles();
				
				try {Thread.sleep(0);} catch(InterruptedException ex) {}

				if (files != null && files.length > 0) {
					try {
						try {
							Logger.verbose(TAG, "thumb_cache.acquire()");
							ApiUrls.thumbCacheLock.acquire();
							
							for (File f : files) {
								if (interrupted)
									break;
								if (!f.isDirectory()) {
									f.delete();
								}
							}
							Logger.debug(TAG, "all thumb cache cleaned");
						} finally {
							Logger.verbose(TAG, "thumb_cache.release()");
							ApiUrls.thumbCacheLock.release();
						}
					} catch (Exception ex) {
						Logger.error(TAG, "Exception: " + ex.toString());
					} finally {
						try {Thread.sleep(0);} catch(InterruptedException ex) {}
					}
				}
			} 
		}
		
		sendMessage(142, 0, 0, null);
		Logger.info("<Index>", "cleaning all cache OK");
	}


	/**
	 * Checks each array and bound in turn and logs the first that fails, returning null. Otherwise
	 * it loads the snapshot for directory + "/" + name through snapUtil and stores the result in
	 * items, where the getSnapshotWidth, getSnapshotHeight and getSnapshotTime accessors read it.
	 */
	public static SnapshotInfo getSnapshot(int index) {
		SnapshotInfo snap = null;
		if (snapUtil == null) {
			Logger.warn("<Index>", "getSnapshot(" + index + ") failed, snapUtil is null");
		} else if (indexData == null) {
			Logger.warn("<Index>", "getSnapshot(" + index + ") failed, data is null");
		} else if (indexData.names == null) {
			Logger.warn("<Index>", "getSnapshot(" + index + ") failed, data.name is null");
		} else if (indexData.directories == null) {
			Logger.warn("<Index>", "getSnapshot(" + index + ") failed, data.path is null");
		} else if (indexData.items == null) {
			Logger.warn("<Index>", "getSnapshot(" + index + ") failed, data.snap is null");
		} else if (index >= indexData.names.length) {
			Logger.warn("<Index>", "getSnapshot(" + index + ") failed, data.name IndexOutOfBounds");
		} else if (index >= indexData.directories.length) {
			Logger.warn("<Index>", "getSnapshot(" + index + ") failed, data.path IndexOutOfBounds");
		} else if (index >= indexData.items.length) {
			Logger.warn("<Index>", "getSnapshot(" + index + ") failed, data.snap IndexOutOfBounds");
		} else {
			String fullPath = indexData.directories[index] + "/" + indexData.names[index];
			snap = (SnapshotInfo) snapUtil.loadSnapshot(fullPath);
			indexData.items[index] = snap;
		}
		
		return snap;
	}
	
	/**
	 * Collects selected index entries whose MIME type, judged from the file name, starts with
	 * "video/", then refreshes each existing one that CacheRefreshState says needs it. Progress
	 * goes out as message 131 with done in arg1 and the total in arg2. With three videos and the
	 * second missing, the messages are 131(0,3), 131(1,3), 131(3,3) and then 132(3,3).
	 */
	public static synchronized void refreshCache() {
		final String TAG = "<Index>";
		Logger.info(TAG, "refreshCache()...");
		
		ArrayList pathList = new ArrayList();
		String mimeType, filePath; 
		if (getIndexCount() == 0) {
			Logger.warn(TAG, "index is not exists or no media item in it");
		} else {
			int n = getIndexCount();
			for (int i = 0; i < n; i++) {
				if (isSelected(i)) {
					filePath = indexData.directories[i] + "/" + indexData.names[i];
					if (filePath != null && filePath.length() != 0) {
						mimeType = FileInfoUtil.getMimeType(indexData.names[i]);
						if (mimeType != null && mimeType.startsWith("video/"))
							pathList.add(filePath);
					}
				}
			}
		}

		if (pathList.size() == 0) {
			Logger.warn(TAG, "can't access index or can't find valid media index");
			return;
		}

		int totalCount = pathList.size();
		if (totalCount > 0)
			sendMessage(131, 0, totalCount, 
					App.context.getString(R.string.tp_status_cache_prcessing_format, 0, totalCount));

		int done = 0;
		String namePath;
		// Taken once, so every file is judged against the same moment.
		long currentTime = System.currentTimeMillis();
				
		for (Object object : pathList) {
			if (interrupted)
				break;
			// Counted before the existence check, so missing files still advance the progress but
			// send no message of their own.
			done++;
			
			namePath = (String)object;
			File file = new File(namePath);
			
			if (file.exists()) {
				if (CacheRefreshState.needsRefresh(namePath, currentTime))
					CacheRefreshState.refresh(namePath);
				else 
					Logger.debug("<Index>", "refreshCache()/skip fresh cache for " + namePath);
				
				sendMessage(131, done, totalCount, file.getName());

				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
				}
			} // file exists

		} // end of for
		
		// Sent after an interrupt too; arg1 then shows how far the loop got.
		sendMessage(132, done, totalCount, null);
		Logger.info("<Index>", "refreshCache() OK");
	}
	
	/**
	 * Deletes the file, and for a ".ts" name also its sibling with ".index" appended. On success
	 * only the directory and name entries are set to null, so the index size stays the same and
	 * buildFolderMap and a non-null selection skip that entry.
	 */
	public static boolean deleteItem(int index) {
		File f = new File(indexData.directories[index], indexData.names[index]);
		boolean result = false;
		
		if (f.exists()) {
			result = f.delete();
			if (result) {
				if (indexData.names[index].endsWith(".ts")) {
					File index_f = new File(indexData.directories[index], indexData.names[index] + ".index");
					if (index_f.exists()) {
						index_f.delete();
					}
				}
				indexData.directories[index] = null;
				indexData.names[index] = null;
			}
		}
		return result;
	}

	/**
	 * Returns -1 until getSnapshot has stored a snapshot for this position; the height and
	 * duration accessors below follow the same rule.
	 */
	public static int getSnapshotWidth(int index) {
		return indexData.items != null && index < indexData.items.length && indexData.items[index] != null ?
				indexData.items[index].width : -1;
	}

	
	/**
	 * State goes to 4 and pending snapshot work is interrupted before loading. On success the
	 * state becomes 2, and checkObsolete may drop it to 1 straight away. If loadIndex returns
	 * null, the state stays 4 and no message is sent.
	 */
	public static synchronized void deserialize() {
		final String TAG = "<Index>";
		Logger.info(TAG, "deserialization()...");
		state = 4;
		
		// Stops pending snapshot work before indexData is replaced.
		interrupt();

		try {
			MediaIndex data = MediaScanner.loadIndex();
			if (data != null) {
				// indexData must be set before getFolderSelectedMap, because buildFolderMap takes
				// its loop bound from indexData.
				indexData = data;
				selectedFolders = getFolderSelectedMap(data);
				
				state = 2;
				checkObsolete();
				
				sendMessage(122, 0, 0, null);
				Logger.info(TAG, "deserialization() OK");
			}

		} catch (NoSdCardException ex) {
			// Each error sets state 0 and maps to a message: a missing SD card to 100, a version
			// mismatch to 124, and other load errors to 123.
			state = 0;
			sendMessage(100, 0, 0, null);
		} catch (MediaIndexException ex) {
			state = 0;
			sendMessage(123, 0, 0, null);
		} catch (IOException ex) {
			state = 0;
			sendMessage(123, 0, 0, null);
		} catch (ClassNotFoundException ex) {
			state = 0;
			sendMessage(123, 0, 0, null);
		} catch (IndexVersionException ex) {
			state = 0;
			sendMessage(124, 0, 0, null);
		}
	}
	
	public static int getSnapshotHeight(int index) {
		return indexData.items != null && index < indexData.items.length && indexData.items[index] != null ?
				indexData.items[index].height : -1;
	}

	/**
	 * Per-folder item counts of the loaded index, or null when it is empty or has no folder paths.
	 */
	public static Map getMediaFolderMap() {
		return buildFolderMap(indexData);
	}

	public static long getSnapshotTime(int index) {
		return indexData.items != null && index < indexData.items.length && indexData.items[index] != null ?
				indexData.items[index].duration : -1;
	}

	public static boolean isInterrupted() {
		return interrupted;
	}

	/**
	 * Only stored and returned here.
	 */
	private static boolean refreshPending = false;

	public static void setRefreshPending(boolean pending) {
		refreshPending = pending;
	}

	public static boolean isRefreshPending() {
		return refreshPending;
	}
	
	/**
	 * Returns null when there is no application context. The scan time is shown only in states 1
	 * and 2 with an index loaded, because it reads indexData.scanTime.
	 */
	public static String getStatisticsText() {
		String name = null;
		if (App.context == null) {
			return name;
		}
		
		long folderCount = 0;
		// Counts distinct folders in the index, whether or not they are selected.
		if (indexData != null && getIndexCount() != 0) {
			Map folderMap = getMediaFolderMap();
			folderCount = folderMap == null ? 0 : folderMap.size();
		}
		
		long totalSize = 0;
		if (indexData != null && getIndexCount() != 0) {
			for (int i = 0; i < getIndexCount(); i++) {
				totalSize += indexData.sizes[i];
			}
		}
		
		String statisticsText = App.context.getString(R.string.tp_dialog_statistics_message_format_2, 
				getIndexCount(), 
				folderCount,
				FileInfoUtil.formatSize(totalSize)
				);
		
		String indexTime;
		// The time comes from indexData, so it needs a loaded index as well as state 1 or 2.
		if ((state == 2 || state == 1) && indexData != null) {
			indexTime = 
				App.context.getString(R.string.tp_dialog_statistics_index_details, 
						new Date(indexData.scanTime).toLocaleString());
		} else {
			indexTime = App.context.getString(R.string.tp_dialog_statistics_index_none);
		}
		
		indexTime = indexTime != null ? indexTime : "";
		String space = FileInfoUtil.formatSize(Device.getTotalAvailableSpace());
		space = space != null ? space : "";
		
		String diskInfo = 
			App.context.getString(R.string.tp_dialog_statistics_message_format_3, indexTime, space);
		
		// The first matching case wins: no mounted storage, then an empty index, then nothing
		// selected; each shows a prompt with the disk info. Otherwise the selected-items summary
		// goes before the whole-index text.
		if (!Device.isExternalStorageMounted()) {
			name = App.context.getString(R.string.tp_prompt_no_sdcard_found);
			name = (name != null ? name : "");
			statisticsText = name + "\n\n" + (diskInfo != null ? diskInfo : "");
		} else if (getIndexCount() == 0) {
			name = App.context.getString(R.string.tp_prompt_no_file_found);
			name = (name != null ? name : "");
			statisticsText = name + "\n\n" + (diskInfo != null ? diskInfo : "");
		} else if (MediaIndexCache.getSelectedCount() == 0) {
			name = App.context.getString(R.string.tp_prompt_no_folder_selected);
			name = (name != null ? name : "");
			statisticsText = name + "\n\n" + (diskInfo != null ? diskInfo : "");
		} else {
			// With no selection map the folder count falls back to all folders, matching the
			// all-selected rule.
			name = App.context.getString(R.string.tp_dialog_statistics_message_format_1, 
					MediaIndexCache.getSelectedCount(),
					selectedFolders != null ? selectedFolders.size() : folderCount,
					FileInfoUtil.formatSize(getSelectedSize())
					);
			
			name = (name != null ? name : "");
			statisticsText = name + "\n\n" + (statisticsText != null ? statisticsText : "") + "\n\n" + (diskInfo != null ? diskInfo : "");
		}
		return statisticsText;
	}

	/**
	 * With no selection map this is true for any position, even with no index loaded; otherwise
	 * the position must fall inside the directories array.
	 */
	public static boolean isSelected(int index) {
		return selectedFolders == null ||  
				indexData != null && index < indexData.directories.length && 
				selectedFolders.containsKey(indexData.directories[index]); 
	}

	/**
	 * Sums sizes of entries in selected folders under the same rule as getSelectedCount; returns 0
	 * with no index.
	 */
	private static long getSelectedSize() {
		long size = 0;
		
		if (indexData != null && getIndexCount() != 0) {
			for (int i = 0; i < getIndexCount(); i++) {
				if (isFolderSelected(indexData.directories[i]))
					size += indexData.sizes[i];
			}
		}
		
		return size;
	}
	
}
