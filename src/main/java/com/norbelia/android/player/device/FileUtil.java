/*
 * Deletes and renames media files on disk, treating a .ts path as a set together with its .tmp and
 * .index companions. The public methods go through two private helpers that log each outcome and
 * report it as a boolean. Only the main file's result decides the returned value.
 */
package com.norbelia.android.player.device;

import java.io.File;

/**
 * 与文件相关的工具类
 * 
 */
public final class FileUtil {
	private static FileUtil sFileUtil = null;

	private FileUtil() {
	}

	/**
	 * 获取实例
	 */
	public static FileUtil getInstance() {
		// Creates the instance on the first call; every other member is static and needs no
		// instance.
		if (sFileUtil == null) {
			sFileUtil = new FileUtil();
		}
		return sFileUtil;
	}

	// ==========Begin=========== 以下均为文件的基本操作

	private static boolean deleteFile(File file) {
		// A missing path or a non-file counts as success, so deleting the same file twice is
		// harmless.
		if (file == null || file.isFile() == false) {
			// 源文件不存在, 忽略
			Logger.verbose("<FileUtil>", "delete " + file.getName()
					+ " ignored (not exists).");
			return true;
		}
		if (file.delete()) {
			// 源文件存在, 删除成功
			Logger.verbose("<FileUtil>", "delete " + file.getName() + " OK.");
			return true;
		}
		Logger.warn("<FileUtil>", "delete " + file.getName() + " failed.");
		return false;
	}

	/**
	 * The target comes first. An existing target file is deleted before the rename, and the call
	 * fails if the source is not a regular file.
	 */
	private static boolean renameFile(File to, File from) {
		if (to == null || from == null) {
			Logger.warn("<FileUtil>", "renameTo() failed : null File");
			return false;
		}
		// 源文件不存在, 失败
		if (from.isFile() == false) {
			Logger.warn("<FileUtil>", "renameTo() failed: " + from.getName()
					+ " not exists.");
			return false;
		}
		// 如果目标文件存在, 删除
		if (to.isFile() && to.delete() == false) {
			Logger.warn("<FileUtil>", "renameTo() failed: " + to.getName()
					+ " exists, delete failed");
			return false;
		}
		// 重命名
		boolean ok = from.renameTo(to);
		Logger.verbose("<FileUtil>", ok ? (from.getName() + " renameTo " + to
				.getName()) + " OK" : (from.getName() + " renameTo "
				+ to.getName() + " failed"));
		return ok;
	}

	/**
	 * 删除文件
	 * 
	 * @param path
	 *            文件路径, 若为.ts文件则同时删除配套的.tmp和.index文件
	 */
	public static boolean deleteMediaFile(String path) {
		// A null path does nothing and reports success.
		boolean ok = true;
		if (path != null) {
			// 删除主音视频文件
			if (deleteFile(new File(path)) == false) {
				ok = false;
			}
			// 对于.ts文件, 还要删除相应的.tmp和.index文件
			if (ok == true && path.endsWith(".ts")) {
				// Companions are removed only after the main file was deleted, and their results
				// are ignored.
				deleteFile(new File(path + ".tmp"));
				deleteFile(new File(path + ".index"));
			}
		}
		return ok;
	}

	/**
	 * 重命名文件
	 * 
	 * @param newPath
	 *            目标文件路径
	 * @param oldPath
	 *            原文件路径, 若为.ts文件则同时重命名配套的.tmp和.index文件
	 */
	public static boolean renameMediaFile(String newPath, String oldPath) {
		boolean ok = false;
		if (newPath != null && oldPath != null
				&& renameFile(new File(newPath), new File(oldPath))) {
			ok = true;
			// 对于.ts文件, 还要将相应的.tmp和.index文件重命名
			if (oldPath.endsWith(".ts")) {
				// Companion renames run only after the main rename succeeds, and their failures do
				// not change the result.
				renameFile(new File(newPath + ".index"), new File(oldPath
						+ ".index"));
				renameFile(new File(newPath + ".tmp"), new File(oldPath
						+ ".tmp"));
			}
		}
		return ok;
	}
}
