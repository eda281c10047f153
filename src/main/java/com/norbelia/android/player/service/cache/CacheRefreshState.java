/*
 * The static part builds or loads a video's snapshot on demand. getSnapshotInfo uses the file type
 * and the freshness test to choose between refresh and simply reading the stored info and
 * thumbnail. The instance part keeps a small access-ordered queue of paths. loadSnapshot answers
 * from the queue, or queues the path and starts one low-priority worker that takes pending paths
 * in order, fills them in and reports through the handler. The queue and the worker field are
 * shared with that thread and guarded by the instance lock.
 */
package com.norbelia.android.player.service.cache;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.index.SnapshotInfo;
import com.norbelia.android.player.index.SnapshotStore;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The snapshot cache service: builds a video's SnapshotInfo and thumbnail with the framework's
 * MediaMetadataRetriever, saves and loads them through SnapshotStore. An instance serves the
 * library screen: the snapshots of the last requested files (as many as the queue length) are
 * kept in memory and loaded in the background, each loaded one is put into the index and
 * reported with 201 (133 when the index no longer holds the file).
 */
public final class CacheRefreshState {
	private static final String TAG = "<CacheRefresh>";

	/** Player flag of a SnapshotInfo and of ApiUrls.playerFlags: the Android player can play the file. */
	public static final int FLAG_ANDROID_PLAYER = 1;

	private static volatile boolean refreshing = false;
	private static volatile boolean clearing = false;

	private final Handler handler;
	/**
	 * The default limit is 6 entries; setMaxQueueLength never allows fewer than 1.
	 */
	private int maxQueueLength = 6;
	/** path -> snapshot, null while it is waiting to be loaded; least recently asked first. */
	private final LinkedHashMap queue = new LinkedHashMap(16, 0.75f, true);
	private Thread worker;

	public CacheRefreshState(Handler handler) {
		this.handler = handler;
	}

	public synchronized void setMaxQueueLength(int length) {
		maxQueueLength = Math.max(1, length);
		trimQueue();
	}

	/**
	 * Drops entries from the front, loaded or pending alike, until the size fits. Example: with
	 * the limit 6, queuing a seventh path removes the oldest one.
	 */
	private void trimQueue() {
		Iterator it = queue.keySet().iterator();
		for (int n = queue.size(); n > maxQueueLength && it.hasNext(); n--) {
			it.next();
			it.remove();
		}
	}

	/** Drops the snapshots still waiting to be loaded. */
	public synchronized void interrupt() {
		// Loaded snapshots stay; once the pending ones are gone, the worker finds nothing and
		// stops.
		for (Iterator it = queue.values().iterator(); it.hasNext();) {
			if (it.next() == null) {
				it.remove();
			}
		}
	}

	/** The snapshot of the file if it is loaded; otherwise it is queued and null is returned. */
	public synchronized Object loadSnapshot(String path) {
		// containsKey does not change the order, but the get that follows moves the path to the
		// end.
		if (queue.containsKey(path)) {
			return queue.get(path);
		}
		queue.put(path, null);
		trimQueue();
		// Only one worker runs at a time. nextPending clears the field under the same lock, so a
		// path queued after that always gets a new thread.
		if (worker == null) {
			worker = new Thread("CacheRefreshState") {
				@Override
				public void run() {
					work();
				}
			};
			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
		}
		return null;
	}

	/**
	 * Iteration does not reorder the map, so the first pending entry found is the one asked for
	 * longest ago.
	 */
	private synchronized String nextPending() {
		for (Iterator it = queue.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getValue() == null) {
				return (String) entry.getKey();
			}
		}
		// Cleared inside the lock together with the empty result, so loadSnapshot never relies on
		// a worker that is about to end.
		worker = null;
		return null;
	}

	private void work() {
		for (String path = nextPending(); path != null; path = nextPending()) {
			// Built outside the lock, because refresh can be slow and loadSnapshot must not wait
			// for it.
			SnapshotInfo info = getSnapshotInfo(path);
			if (info == null) {
				// nothing can be had for this file: keep an empty snapshot so it is not asked again
				info = new SnapshotInfo(path, null, null);
			}
			synchronized (this) {
				// A path trimmed or interrupted meanwhile is not put back, so the queue never
				// grows past its limit here.
				if (queue.containsKey(path)) {
					queue.put(path, info);
				}
			}
			// Reported even when the queue no longer holds the path, because the index is updated
			// regardless.
			sendMessage(MediaIndexCache.updateSnapshot(path, info) ? 201 : 133);
		}
	}

	private void sendMessage(int what) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, what));
		}
	}

	public static boolean isRefreshing() {
		return refreshing;
	}

	public static void setRefreshing(boolean value) {
		refreshing = value;
	}

	public static void setClearing(boolean value) {
		clearing = value;
	}

	/**
	 * One info file per path hash on the card; with no card there is no file, so every path needs
	 * a refresh.
	 */
	private static File getInfoFile(String path) {
		File sdcard = Device.getSdCardDirectory();
		return sdcard == null ? null : new File(sdcard.getPath() + "/.tplayer/.snapshot/info" + path.hashCode());
	}

	/**
	 * True when the file has no cached info, or its info is older than the file or obsolete
	 * (30 days, as MediaIndexCache.cleanObsoleteCache counts).
	 */
	public static boolean needsRefresh(String path, long now) {
		File info = getInfoFile(path);
		// 2592000000 ms is 30 × 24 × 3600 × 1000. Example: info written on day 0 for an unchanged
		// file is still fresh on day 29 and stale from day 30.
		return info == null || !info.exists() || info.lastModified() < new File(path).lastModified()
				|| now - info.lastModified() >= 2592000000L;
	}

	/** Builds the file's info and thumbnail and saves them in the cache. */
	public static SnapshotInfo refresh(String path) {
		File file = new File(path);
		SnapshotInfo info = new SnapshotInfo(path, null, null);
		// the history part of an earlier snapshot stays
		SnapshotInfo old = loadInfo(path);
		if (old != null) {
			info.created = old.created;
			info.lastPlayed = old.lastPlayed;
		}
		// Size and time come from the file itself, so they are recorded even if the retriever
		// fails below.
		info.fileSize = file.length();
		info.modified = file.lastModified();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			info.codec = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			info.width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			info.height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			info.bitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
			// microseconds, as the player saves it
			info.duration = 1000L * parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
				info.sampleRate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE));
				// A rate of 44100 gives "44100 Hz"; audio with no readable rate is only marked
				// "yes".
				info.audio = info.sampleRate > 0 ? info.sampleRate + " Hz" : "yes";
			}
			// Reached only when setDataSource and the reads above did not throw, so an unreadable
			// file is saved without the flag.
			info.addFlag(FLAG_ANDROID_PLAYER);
			Bitmap frame = retriever.getFrameAtTime();
			if (frame != null) {
				// The thumbnail size comes from ApiUrls, falling back to 200 and 160 for a value
				// that is not positive.
				int w = ApiUrls.thumbWidth > 0 ? ApiUrls.thumbWidth : 200;
				int h = ApiUrls.thumbHeight > 0 ? ApiUrls.thumbHeight : 160;
				info.thumbnail = Bitmap.createScaledBitmap(frame, w, h, true);
				info.thumbnailSource = 1;
			}
		} catch (Exception e) {
			Logger.warn(TAG, "refresh(" + path + ") " + e.toString());
		} finally {
			try {
				// Released in every case; a failure here is only logged.
				retriever.release();
			} catch (Exception e) {
				Logger.warn(TAG, e.toString());
			}
		}
		try {
			// Saved even when the retriever failed, so the file's size, time and history are kept;
			// a failed save is only logged, and the built info is still returned.
			SnapshotStore.saveInfo(info);
			SnapshotStore.saveThumbnail(info);
		} catch (Exception e) {
			Logger.warn(TAG, "save " + path + " " + e.toString());
		}
		return info;
	}

	private static int parseInt(String value) {
		try {
			// Missing or non-numeric metadata becomes 0, for example null or "abc".
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static SnapshotInfo loadInfo(String path) {
		try {
			// Any failure, including no stored info, reads as null.
			return SnapshotStore.loadInfo(new SnapshotInfo(path, null, null));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The cached info and thumbnail of a file; a video without a fresh cache is refreshed first.
	 * Null for a file that is not a video and has no cache.
	 */
	public static SnapshotInfo getSnapshotInfo(String path) {
		if (path == null) {
			return null;
		}
		String mimeType = FileInfoUtil.getMimeType(path);
		// Only an existing video that fails the freshness test is rebuilt; every other file falls
		// through to whatever info is stored.
		if (mimeType != null && mimeType.startsWith("video/") && new File(path).exists()
				&& needsRefresh(path, System.currentTimeMillis())) {
			return refresh(path);
		}
		SnapshotInfo info = loadInfo(path);
		if (info != null) {
			try {
				// A missing thumbnail still leaves the info to be returned.
				SnapshotStore.loadThumbnail(info);
			} catch (Exception e) {
				Logger.debug(TAG, "no thumbnail for " + path);
			}
		}
		return info;
	}

	/**
	 * Writes the play history part of a file's snapshot: when it was played, the position, and
	 * the duration (microseconds) unless it is negative.
	 */
	public static void updateSnapInfo(String path, long createDate, long position, long duration) {
		SnapshotInfo info = loadInfo(path);
		// Nothing is created for a file that has no snapshot yet.
		if (info == null) {
			Logger.debug(TAG, "updateSnapInfo(" + path + ") no snapshot cached");
			return;
		}
		info.created = createDate;
		info.lastPlayed = position;
		// A duration of -1, which a MediaModel holds before one is known, keeps the stored value.
		if (duration >= 0) {
			info.duration = duration;
		}
		try {
			SnapshotStore.saveInfo(info);
		} catch (Exception e) {
			Logger.warn(TAG, "updateSnapInfo(" + path + ") " + e.toString());
		}
	}
}
