/*
 * Gathers four facts from NativeLibs into a node named "ffmpeg": whether the library is loaded,
 * its version and build strings, and whether JNI is unavailable. The booleans are boxed into the
 * leaves.
 */
package com.norbelia.android.player.service.analyzer.info;

import com.norbelia.android.player.service.analyzer.Data;
import com.norbelia.media.NativeLibs;

import java.util.ArrayList;

/**
 * What the native media engine's loader reports of itself.
 */
public final class FfmpegInfoAnalyzer {

	public Data analyze() {
		ArrayList items = new ArrayList();
		items.add(new Data("loaded", Boolean.valueOf(NativeLibs.isLoaded())));
		items.add(new Data("version", NativeLibs.getVersion()));
		items.add(new Data("build", NativeLibs.getBuildInfo()));
		items.add(new Data("jni unavailable", Boolean.valueOf(NativeLibs.isJniUnavailable())));
		return new Data("ffmpeg", items);
	}
}
