/*
 * Filename filter that picks candidate subtitle files in a folder by a name prefix and a suffix
 * checked in lower case.
 */
package com.norbelia.android.player.app;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Subtitle files named after a video: the video's base name and a subtitle extension.
 */
final class SubtitleFilter implements FilenameFilter {
	private static final String[] EXTENSIONS = { ".srt", ".ass", ".ssa", ".smi", ".sub" };

	final String baseName;

	SubtitleFilter(String baseName) {
		this.baseName = baseName;
	}

	@Override
	public final boolean accept(File dir, String name) {
		// The prefix test is case-sensitive and allows any text after the base name, so for base
		// name movie both movie.srt and movie.en.SRT pass.
		if (!name.startsWith(baseName)) {
			return false;
		}
		String lower = name.toLowerCase();
		for (String extension : EXTENSIONS) {
			if (lower.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}
