/*
 * Persists per-media snapshot data on external storage and reads it back. A SnapshotInfo's
 * serialized fields go under .tplayer/.snapshot, and its thumbnail goes under .tplayer/.thumbnail
 * as a version-tagged JPEG; each file is named by a prefix plus the hash code of the media path.
 * Each save moves the current file to an old_ copy, writes a new_ file, swaps it into place and
 * then deletes the leftovers, restoring the old copy when the swap leaves no current file. Each
 * load promotes the old_ copy when the current file is missing. Info and thumbnail methods hold
 * ApiUrls.infoCacheLock or thumbCacheLock around their file moves, and failures inside their try
 * blocks are logged and rethrown as LoadException on save or AppException on load.
 */
package com.norbelia.android.player.index;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds only static methods and no state. Callers coordinate through the two shared locks: each
 * method acquires the lock of its kind before touching those files and releases it before
 * returning or rethrowing.
 */
public final class SnapshotStore {
	
	/**
	 * 将媒体信息存入缓存
	 * 
	 * @param snapshotInfo
	 * @throws NoSdCardException
	 * @throws LoadException
	 */
	public static void saveInfo(SnapshotInfo snapshotInfo) throws NoSdCardException, LoadException {
		// Both storage checks run before any stream or lock is taken, so a NoSdCardException
		// leaves nothing to clean up.
		if(Device.isExternalStorageMounted() == false) {
			throw new NoSdCardException();
		}
		
		File sdcard = Device.getSdCardDirectory();
		if(sdcard == null || sdcard.exists() == false) {
			throw new NoSdCardException();
		}
		
		DataOutputStream out = null;
		File info = null;
		File info_new = null;
		File info_old = null;
		boolean locked = false;
		try {
			// If these directories cannot be created, the FileOutputStream below throws and the
			// catch turns that into a LoadException.
			File dir = new File(sdcard.getPath() + "/.tplayer");
			if(!dir.exists()) {
				dir.mkdirs();
			}
			
			dir = new File(sdcard.getPath() + "/.tplayer/.snapshot");
			if(!dir.exists()) {
				dir.mkdirs();
			}
			
			// The name is a prefix plus String.hashCode of the path, so the number can be
			// negative. A path "a" hashes to 97 and gives info97, and the old_info and new_info
			// siblings reuse the same number.
			info = new File(sdcard.getPath() + "/.tplayer/.snapshot/info" + snapshotInfo.path.hashCode());
			
			Logger.verbose("<SnapshotLoader>", "info_cache.acquire()");
			// loadInfo takes the same infoCacheLock around its read of these files.
			ApiUrls.infoCacheLock.acquire();
			// Set right after acquire so the catch releases only a lock this call actually holds.
			locked = true;
			Logger.verbose("<SnapshotLoader>", "save Info" + snapshotInfo.path.hashCode() + " for " + snapshotInfo.path);
			// Step one keeps the current file as old_info. A stale old_info from an earlier run is
			// deleted first; if that delete fails, the rename is skipped and the current file
			// stays where it is.
			if(info.exists()) {
				info_old = new File(sdcard.getPath() + "/.tplayer/.snapshot/old_info" + snapshotInfo.path.hashCode());
				boolean shouldrename = true;
				if(info_old.exists()) {
					if(info_old.delete()) {
						Logger.verbose("<SnapshotLoader>", info_old.getName() +  " found, delete OK");
					}
					else {
						Logger.debug("<SnapshotLoader>", info_old.getName() +  " found, but fail to delete");
						shouldrename = false;
					}
				}
						
				if(shouldrename) {
					if(info.renameTo(info_old)) {
						Logger.verbose("<SnapshotLoader>", "rename " + info.getName() + " to " + info_old.getName() + " OK");
					}
					else {
						Logger.debug("<SnapshotLoader>", "rename " + info.getName() + " to " + info_old.getName() + " failed");
					}
				}
			}
			
			// Step two writes the full record to new_info, so a write that throws part way leaves
			// info and old_info untouched.
			info_new = new File(sdcard.getPath() + "/.tplayer/.snapshot/new_info" + snapshotInfo.path.hashCode());
			out = new DataOutputStream(new FileOutputStream(info_new));
			snapshotInfo.writeTo(out);
			Logger.verbose("<SnapshotLoader>", "write to new file OK");
			
			// Step three deletes the current file if it is still present, because its rename above
			// failed, and then renames new_info over it. When that delete fails, new_info stays
			// and is removed in finally, keeping the previous file.
			boolean shouldrename = true;
			if(info.exists()) {
				if(info.delete()) {
					Logger.verbose("<SnapshotLoader>", info.getName() +  " found, delete OK");
				}
				else {
					Logger.debug("<SnapshotLoader>", info.getName() +  " found, but fail to delete");
					shouldrename = false;
				}
			}
			
			if(shouldrename) {
				if(info_new.renameTo(info)) {
					Logger.verbose("<SnapshotLoader>", "rename " + info_new.getName() + " to " + info.getName() + " OK");
				}
				else {
					Logger.debug("<SnapshotLoader>", "rename " + info_new.getName() + " to " + info.getName() + " failed");
				}
			}
			
			Logger.verbose("<SnapshotLoader>", "info_cache.release()");
			ApiUrls.infoCacheLock.release();
		}
		catch (Exception e) {
			// The lock is released here, before finally runs its recovery, and the exception is
			// replaced by a LoadException carrying only the path.
			Logger.debug("<SnapshotLoader>", e.toString());
			if (locked) {
				Logger.verbose("<SnapshotLoader>", "info_cache.release()");
				ApiUrls.infoCacheLock.release();
			}
			throw new LoadException("at saveInfo for " + snapshotInfo.path);
		}
		finally {
			// Both branches perform the same recovery and differ only in whether the output stream
			// is closed first. If new_info could not be renamed to info, info is absent while
			// old_info exists, so old_info is renamed back to info and the previous record
			// survives. On success, old_info is simply deleted and new_info no longer exists.
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.debug("<SnapshotLoader>", e.toString());
				}
				// Errors during this cleanup are only logged, so they neither replace the
				// LoadException nor stop a normal return.
				try{
					if(!info.exists() && info_old != null && info_old.exists()) {
						if(info_old.renameTo(info)) {
							Logger.verbose("<SnapshotLoader>", info_old.getName() + " rename to " + info.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", info_old.getName() + " rename to " + info.getName() + " failed");
						}
					}
					
					if(info_old != null && info_old.exists()) {
						if(info_old.delete()) {
							Logger.verbose("<SnapshotLoader>", "delete " + info_old.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", "delete " + info_old.getName() + " failed");
						}
					}
					
					if(info_new != null && info_new.exists()) {
						if(info_new.delete()) {
							Logger.verbose("<SnapshotLoader>", "delete " + info_new.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", "delete " + info_new.getName() + " failed");
						}
					}
				}
				catch(Exception e) {
					Logger.debug("<SnapshotLoader>", e.toString());
				}
			}
			else {
				try{
					if(!info.exists() && info_old != null && info_old.exists()) {
						if(info_old.renameTo(info)) {
							Logger.verbose("<SnapshotLoader>", info_old.getName() + " rename to " + info.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", info_old.getName() + " rename to " + info.getName() + " failed");
						}
					}
					
					if(info_old != null && info_old.exists()) {
						if(info_old.delete()) {
							Logger.verbose("<SnapshotLoader>", "delete " + info_old.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", "delete " + info_old.getName() + " failed");
						}
					}
					
					if(info_new != null && info_new.exists()) {
						if(info_new.delete()) {
							Logger.verbose("<SnapshotLoader>", "delete " + info_new.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", "delete " + info_new.getName() + " failed");
						}
					}
				}
				catch(Exception e) {
					Logger.debug("<SnapshotLoader>", e.toString());
				}
			}
		}
	}
	
	/**
	 * 将视频缩略图存入缓存
	 * 
	 * @param snapshotInfo
	 * @throws NoSdCardException
	 * @throws LoadException
	 */
	public static void saveThumbnail(SnapshotInfo snapshotInfo) throws NoSdCardException, LoadException {
		// Same storage checks and three-step swap as saveInfo, applied to thumb, old_thumb and
		// new_thumb under thumbCacheLock.
		if(Device.isExternalStorageMounted() == false) {
			throw new NoSdCardException();
		}
		
		File sdcard = Device.getSdCardDirectory();
		if(sdcard == null || sdcard.exists() == false) {
			throw new NoSdCardException();
		}
		
		DataOutputStream out = null;
		File thumb = null;
		File thumb_new = null;
		File thumb_old = null;
		boolean locked = false;
		try {
			File dir = new File(sdcard.getPath() + "/.tplayer");
			if(!dir.exists()) {
				dir.mkdirs();
			}
			
			dir = new File(sdcard.getPath() + "/.tplayer/.thumbnail");
			if(!dir.exists()) {
				dir.mkdirs();
			}
			
			// With no bitmap there is nothing to store, so the method returns before any lock is
			// taken and leaves existing thumbnail files as they are. Finally then finds out and
			// thumb both null and does nothing.
			if(snapshotInfo.thumbnail == null) {
				return;
			}
			
			thumb = new File(sdcard.getPath() + "/.tplayer/.thumbnail/thumb" + snapshotInfo.path.hashCode());
			
			Logger.verbose("<SnapshotLoader>", "thumb_cache.acquire()");
			ApiUrls.thumbCacheLock.acquire();
			locked = true;
			Logger.verbose("<SnapshotLoader>", "save thumb" + snapshotInfo.path.hashCode() + " for " + snapshotInfo.path);
			if(thumb.exists()) {
				thumb_old = new File(sdcard.getPath() + "/.tplayer/.thumbnail/old_thumb" + snapshotInfo.path.hashCode());
				boolean shouldrename = true;
				if(thumb_old.exists()) {
					if(thumb_old.delete()) {
						Logger.verbose("<SnapshotLoader>", thumb_old.getName() +  " found, delete OK");
					}
					else {
						Logger.debug("<SnapshotLoader>", thumb_old.getName() +  " found, but fail to delete");
						shouldrename = false;
					}
				}
						
				if(shouldrename) {
					if(thumb.renameTo(thumb_old)) {
						Logger.verbose("<SnapshotLoader>", "rename " + thumb.getName() + " to " + thumb_old.getName() + " OK");
					}
					else {
						Logger.debug("<SnapshotLoader>", "rename " + thumb.getName() + " to " + thumb_old.getName() + " failed");
					}
				}
			}
			
			thumb_new = new File(sdcard.getPath() + "/.tplayer/.thumbnail/new_thumb" + snapshotInfo.path.hashCode());
			out = new DataOutputStream(new FileOutputStream(thumb_new));
			
			// 多版本升级，写入版本标识
			int version = 1;
			out.writeInt(version);
			
			ByteArrayOutputStream out0 = new ByteArrayOutputStream();
			// The image is compressed at JPEG quality 75 into memory first so its length can be
			// written before the bytes. Each writeInt emits 4 big-endian bytes, so a 20,000-byte
			// image yields a file of 4 + 4 + 20,000 = 20,008 bytes.
			snapshotInfo.thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, out0);
			byte[] data = out0.toByteArray();
			
			// 缩略图数据全加入文件流
			int size = data.length;
			out.writeInt(size);
			// A zero size writes only the two ints, and loadThumbnail then leaves the caller's
			// thumbnail field as it was.
			if(size > 0) {
				out.write(data);
			}
			
			Logger.verbose("<SnapshotLoader>", "write to new file OK");
			
			boolean shouldrename = true;
			if(thumb.exists()) {
				if(thumb.delete()) {
					Logger.verbose("<SnapshotLoader>", thumb.getName() +  " found, delete OK");
				}
				else {
					Logger.debug("<SnapshotLoader>", thumb.getName() +  " found, but fail to delete");
					shouldrename = false;
				}
			}
			
			if(shouldrename) {
				if(thumb_new.renameTo(thumb)) {
					Logger.verbose("<SnapshotLoader>", "rename " + thumb_new.getName() + " to " + thumb.getName() + " OK");
				}
				else {
					Logger.debug("<SnapshotLoader>", "rename " + thumb_new.getName() + " to " + thumb.getName() + " failed");
				}
			}
			
			Logger.verbose("<SnapshotLoader>", "thumb_cache.release()");
			ApiUrls.thumbCacheLock.release();
			
			// The value 1 is logged as a thumbnail produced by Android and any other value as one
			// produced by Ffmpeg; this affects only the log.
			if(snapshotInfo.thumbnailSource == 1) {
				Logger.verbose("<SnapshotLoader>", thumb.getName() + "(from Android) saved");
			}
			else {
				Logger.verbose("<SnapshotLoader>", thumb.getName() + "(from Ffmpeg) saved");
			}
		}
		catch (Exception e) {
			// The lock is released before logging. The finally below then restores old_thumb when
			// thumb is missing, as in saveInfo.
			if (locked) {
				Logger.verbose("<SnapshotLoader>", "thumb_cache.release()");
				ApiUrls.thumbCacheLock.release();
			}
			Logger.debug("<SnapshotLoader>", e.toString());
			throw new LoadException("at saveThumbnail for " + snapshotInfo.path);
		}
		finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.debug("<SnapshotLoader>", e.toString());
				}
				try{
					// thumb is null-checked here because the early return reaches finally before
					// thumb is assigned.
					if(thumb != null && !thumb.exists() && thumb_old != null && thumb_old.exists()) {
						if(thumb_old.renameTo(thumb)) {
							Logger.verbose("<SnapshotLoader>", thumb_old.getName() + " rename to " + thumb.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", thumb_old.getName() + " rename to " + thumb.getName() + " failed");
						}
					}
					
					if(thumb_old != null && thumb_old.exists()) {
						if(thumb_old.delete()) {
							Logger.verbose("<SnapshotLoader>", "delete " + thumb_old.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", "delete " + thumb_old.getName() + " failed");
						}
					}
					
					if(thumb_new != null && thumb_new.exists()) {
						if(thumb_new.delete()) {
							Logger.verbose("<SnapshotLoader>", "delete " + thumb_new.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", "delete " + thumb_new.getName() + " failed");
						}
					}
				}
				catch(Exception e) {
					Logger.debug("<SnapshotLoader>", e.toString());
				}
			}
			else {
				try{
					if(thumb != null && !thumb.exists() && thumb_old != null && thumb_old.exists()) {
						if(thumb_old.renameTo(thumb)) {
							Logger.verbose("<SnapshotLoader>", thumb_old.getName() + " rename to " + thumb.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", thumb_old.getName() + " rename to " + thumb.getName() + " failed");
						}
					}
					
					if(thumb_old != null && thumb_old.exists()) {
						if(thumb_old.delete()) {
							Logger.verbose("<SnapshotLoader>", "delete " + thumb_old.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", "delete " + thumb_old.getName() + " failed");
						}
					}
					
					if(thumb_new != null && thumb_new.exists()) {
						if(thumb_new.delete()) {
							Logger.verbose("<SnapshotLoader>", "delete " + thumb_new.getName() + " OK");
						}
						else {
							Logger.debug("<SnapshotLoader>", "delete " + thumb_new.getName() + " failed");
						}
					}
				}
				catch(Exception e) {
					Logger.debug("<SnapshotLoader>", e.toString());
				}
			}
		}
	}
	
	/**
	 * 从文件中加载媒体信息，如果该文件不存在，则尝试从非最新的版本读取
	 * 
	 * @param snapshotInfo
	 * @return 将读出来的信息写入到给定的结构中，再返回该结构
	 * @throws AppException
	 * @throws NoSdCardException
	 */
	public static SnapshotInfo loadInfo(SnapshotInfo snapshotInfo) throws AppException, NoSdCardException {
		if(Device.isExternalStorageMounted() == false) {
			throw new NoSdCardException();
		}
		
		File sdcard = Device.getSdCardDirectory();
		if(sdcard == null || sdcard.exists() == false) {
			throw new NoSdCardException();
		}
		
		FileInputStream fin = null;
		DataInputStream in = null;
		File info = null;
		boolean locked = false;
		try {
			// This is the same hash-based name that saveInfo writes to.
			info = new File(sdcard.getPath() + "/.tplayer/.snapshot/info" + snapshotInfo.path.hashCode());
			
			// Taken before any fallback rename. saveInfo holds the same infoCacheLock while it moves
			// and writes these files.
			Logger.verbose("<SnapshotLoader>", "info_cache.acquire()");
			ApiUrls.infoCacheLock.acquire();
			locked = true;
			
			// A missing info beside an existing old_info is the state saveInfo leaves between its
			// first and third steps. The old copy is promoted back to info and then read as usual.
			if(!info.exists()) {
				Logger.debug("<SnapshotLoader>", info.getName() +  " not found");
				File info_old = new File(sdcard.getPath() + "/.tplayer/.snapshot/old_info" + snapshotInfo.path.hashCode());
				if(!info_old.exists()) {
					Logger.debug("<SnapshotLoader>", info_old.getName() +  " not found");
					// Thrown inside the try, so the catch releases the lock and rethrows a fresh
					// AppException with the same message.
					throw new AppException("at loadInfo for " + snapshotInfo.path);
				}
				
				Logger.verbose("<SnapshotLoader>", info_old.getName() +  " found");
				if(info_old.renameTo(info)) {
					Logger.debug("<SnapshotLoader>", "rename" + info_old.getName() + " to " + info.getName() + " OK");
				}
				else {
					Logger.debug("<SnapshotLoader>", "rename" + info_old.getName() + " to " + info.getName() + " failed");
					throw new AppException("at loadInfo for " + snapshotInfo.path);
				}
			}
			
			fin =  new FileInputStream(info.getPath());
			in = new DataInputStream(fin);
			
			// readFrom fills the caller's object, and that same instance is returned at the end.
			snapshotInfo.readFrom(in);
			
			Logger.verbose("<SnapshotLoader>", "info_cache.release()");
			ApiUrls.infoCacheLock.release();
		}
		catch(Exception e) {
			if (locked) {
				Logger.verbose("<SnapshotLoader>", "info_cache.release()");
				ApiUrls.infoCacheLock.release();
			}
				
			Logger.debug("<SnapshotLoader>", e.toString());
			throw new AppException("at loadInfo for " + snapshotInfo.path);
		}
		finally {
			// Closing the DataInputStream also closes fin, so the second close acts on an already
			// closed stream. IOExceptions from either close are only logged.
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.debug("<SnapshotLoader>", e.toString());
				}
			}
			if(fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					Logger.debug("<SnapshotLoader>", e.toString());
				}
			}
		}
		
		return snapshotInfo;
	}
	
	/**
	 * 加载视频缩略图，如果该文件不存在，则尝试从非最新的版本读取
	 * 
	 * @param snapshotInfo
	 * @return 将读出来的信息写入到给定的结构中，再返回该结构
	 * @throws AppException
	 * @throws NoSdCardException
	 */
	public static SnapshotInfo loadThumbnail(SnapshotInfo snapshotInfo) throws AppException, NoSdCardException {
		if(Device.isExternalStorageMounted() == false) {
			throw new NoSdCardException();
		}
		
		File sdcard = Device.getSdCardDirectory();
		if(sdcard == null || sdcard.exists() == false) {
			throw new NoSdCardException();
		}
		
		FileInputStream fin = null;
		DataInputStream in = null;
		File thumb = null;
		boolean locked = false;
		try {
			// This must match the name saveThumbnail writes. The lock is taken before the
			// existence check so that the check and the fallback rename run while thumbCacheLock
			// is held, as saveThumbnail's swap does.
			thumb = new File(sdcard.getPath() + "/.tplayer/.thumbnail/thumb" + snapshotInfo.path.hashCode());
			
			Logger.verbose("<SnapshotLoader>", "thumb_cache.acquire()");
			ApiUrls.thumbCacheLock.acquire();
			locked = true;
			
			// Same old_thumb fallback as loadInfo: the old copy is renamed to thumb, and the load
			// fails if neither file exists or the rename fails.
			if(!thumb.exists()) {
				Logger.debug("<SnapshotLoader>", thumb.getName() +  " not found");
				File thumb_old = new File(sdcard.getPath() + "/.tplayer/.thumbnail/old_thumb" + snapshotInfo.path.hashCode());
				if(!thumb_old.exists()) {
					Logger.debug("<SnapshotLoader>", thumb_old.getName() +  " not found");
					throw new AppException("at loadThumbnail for " + snapshotInfo.path);
				}
				
				Logger.verbose("<SnapshotLoader>", thumb_old.getName() +  " found");
				if(thumb_old.renameTo(thumb)) {
					Logger.debug("<SnapshotLoader>", "rename" + thumb_old.getName() + " to " + thumb.getName() + " OK");
				}
				else {
					Logger.debug("<SnapshotLoader>", "rename" + thumb_old.getName() + " to " + thumb.getName() + " failed");
					throw new AppException("at loadThumbnail for " + snapshotInfo.path);
				}
			}
			
			fin =  new FileInputStream(thumb.getPath());
			in = new DataInputStream(fin);
			
			// 从文件中读取版本信息
			int version = in.readInt();
			// Any version other than 1 throws VersionMismatchException, which the catch below
			// converts to AppException like every other read failure.
			if(version != 1) {
				throw new VersionMismatchException(snapshotInfo);
			}

			// 从文件中读取存储的图片信息
			int imageSize = in.readInt();
			// readFully throws EOFException if the file holds fewer than imageSize bytes, which
			// also ends as an AppException. A size of 0 or less skips decoding and leaves
			// thumbnail as passed in.
			if(imageSize > 0) {
				byte[] data = new byte[imageSize];
				// 读满整个图片的数据
				in.readFully(data);
				// 将数据转化为位图
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel instead of 4, so a 160x120 thumbnail takes 38,400
				// bytes. inPurgeable with inInputShareable lets the system reclaim pixel memory
				// while the decoder keeps a reference to data. decodeByteArray returns null for
				// bytes it cannot decode, and that null is stored.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				snapshotInfo.thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			}
			
			Logger.verbose("<SnapshotLoader>", "thumb_cache.release()");
			ApiUrls.thumbCacheLock.release();
		}
		catch(Exception e) {
			if (locked) {
				Logger.verbose("<SnapshotLoader>", "thumb_cache.release()");
				ApiUrls.thumbCacheLock.release();
			}
				
			Logger.debug("<SnapshotLoader>", e.toString());
			throw new AppException("at loadThumbnail for " + snapshotInfo.path);
		}
		finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.debug("<SnapshotLoader>", e.toString());
				}
			}
			if(fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					Logger.debug("<SnapshotLoader>", e.toString());
				}
			}
		}
		
		// The returned object is the argument itself, now carrying the decoded thumbnail when one
		// was stored.
		return snapshotInfo;
	}

}
