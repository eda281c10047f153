/*
 * Decides what a directory walk sees: a directory passes unless it is . or .., hidden while hidden
 * files are off, in the scanner's lower-cased excluded set while scanExcludedDirs is off, or
 * contains a .nomedia file; a plain file passes when MediaScanner.isMediaFile accepts it.
 */
package com.norbelia.android.player.index;

import java.io.File;
import java.io.FileFilter;

final class MediaFileFilter implements FileFilter {

	MediaFileFilter(MediaScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public final boolean accept(File pathname) {
		if (pathname.isDirectory()) {
			return !pathname.getName().equals(".") && !pathname.getName().equals("..")
					&& (IndexStatus.showHiddenFiles || !pathname.isHidden())
					&& (IndexStatus.scanExcludedDirs || !scanner.excludedPaths.contains(pathname.getPath().toLowerCase()))
					&& !(new File(pathname.getPath(), ".nomedia")).exists();
		} else {
			return MediaScanner.isMediaFile(pathname);
		}
	}

	MediaScanner scanner;
}
